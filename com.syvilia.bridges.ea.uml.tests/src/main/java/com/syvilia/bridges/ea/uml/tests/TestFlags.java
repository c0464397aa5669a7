/*
 * Lets tests set the creator's static stereotype-ignore flag, which keeps its value until set
 * again.
 */
package com.syvilia.bridges.ea.uml.tests;

import com.syvilia.bridges.ea.uml.internal.factories.create.AbstractCreator;

public class TestFlags {
	
	public static void setIgnoreStereotypesFlag(boolean ignoreStereotypes) {
		AbstractCreator.ignoreStereotypes = ignoreStereotypes;
	}
	
}
