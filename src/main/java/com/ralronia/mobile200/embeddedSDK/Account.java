/*
 * Holds one state number for a repository entry; it is set once in the constructor and only read
 * after that.
 */
package com.ralronia.mobile200.embeddedSDK;

/*
 An entry of the token repository with its state: the app's own entry is 1 once an app PIN is
 saved (0 before); a token's entry carries its kind, 2 normal, 4 locked, 6 locking.
 */
public class Account {

	private final int state;

	public Account(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
