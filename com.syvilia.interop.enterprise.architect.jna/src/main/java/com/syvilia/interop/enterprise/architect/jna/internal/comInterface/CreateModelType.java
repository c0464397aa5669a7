/*
 * Lists the two ways CreateModel can build a model, each carrying the number COM receives.
 */
package com.syvilia.interop.enterprise.architect.jna.internal.comInterface;

import com.sun.jna.platform.win32.COM.util.IComEnum;

public enum CreateModelType implements IComEnum {
	cmEAPFromBase(0),
	cmEAPFromSQLRepository(1);

	private long value;
	
	CreateModelType(long value) {
		this.value = value;
	}
	
	@Override
	public long getValue() {
		return this.value;
	}
}
