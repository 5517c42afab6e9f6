/*
 * Runs a p2 installable-unit query against a profile and copies every match into a list, matching
 * any unit when no query is supplied.
 */
package com.zallador.fixinstall.shared.actions.osgi.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class ProfileQuery implements Function<IProfile, List<IInstallableUnit>, ProvisionException> {

	private IQuery<IInstallableUnit> query;

	public ProfileQuery() {
		this.query = QueryUtil.createIUAnyQuery();
	}

	/**
	 * A null argument is replaced by the match-any query, so query is never null after
	 * construction.
	 */
	public ProfileQuery(IQuery<IInstallableUnit> query) throws ProvisionException {
		this.query = (query == null) ? QueryUtil.createIUAnyQuery() : query;
	}

	@Override
	public List<IInstallableUnit> apply(IProfile profile) {
		// The null second argument is the progress monitor; matches are copied into a LinkedList
		// so the caller gets an ordinary java.util.List.
		IQueryResult<IInstallableUnit> queryResult = profile.query(query, null);
		List<IInstallableUnit> ius = new LinkedList<IInstallableUnit>();
		for (Iterator<IInstallableUnit> it = queryResult.iterator(); it.hasNext();) {
			IInstallableUnit iu = it.next();
			ius.add(iu);
		}
		return ius;
	}

	public IQuery<IInstallableUnit> getQuery() {
		return this.query;
	}

}
