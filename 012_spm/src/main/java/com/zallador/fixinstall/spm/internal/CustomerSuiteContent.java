package com.zallador.fixinstall.spm.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One product suite of the customer's extended maintenance profile, read from its JSON form:
 * the products of the suite and the date (yyyy-MM-dd) the extended maintenance ends. The other
 * properties of the profile (suite acronym, version) are not used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerSuiteContent {

	/**
	 * Starts empty so a suite whose JSON has no products yields an empty list; an explicit JSON
	 * null still sets null.
	 */
	private List<String> products = new ArrayList<>();
	/**
	 * Jackson maps the JSON property em_date through getEm_date and setEm_date, so renaming these
	 * changes the JSON name.
	 */
	private String em_date;

	public List<String> getProducts() {
		return products;
	}

	public void setProducts(List<String> products) {
		this.products = products;
	}

	public String getEm_date() {
		return em_date;
	}

	public void setEm_date(String em_date) {
		this.em_date = em_date;
	}
}
