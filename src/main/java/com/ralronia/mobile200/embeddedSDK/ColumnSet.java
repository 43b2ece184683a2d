/*
 * Serializable holder of one float value, zero until setValue replaces it.
 */
package com.ralronia.mobile200.embeddedSDK;

import java.io.Serializable;

public class ColumnSet implements Serializable {

	protected float value = 0;

	public void setValue(float value) {
		this.value = value;
	}
}
