/*
 * Holds an error message as text in its public error field.
 */
package com.pelrevex.battle.model;

public class BNetworkError {
	public String error;
}
