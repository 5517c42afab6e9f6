package com.zallador.fixinstall.core;

import java.util.Objects;

/**
 * One argument of an instruction. toString gives <code>name:value</code>, the form written to
 * uninstall_instructions.txt and parsed back by InstructionReader (the name ends at the first
 * ':').
 */
public class InstructionArgument {

	private final String name;

	private final String value;

	public InstructionArgument(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// The value may hold ':', as the reader splits at the first one; a name holding ':' would
		// not read back.
		return name + ':' + value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof InstructionArgument)) {
			return false;
		}
		InstructionArgument other = (InstructionArgument) o;
		return Objects.equals(name, other.name) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value);
	}
}
