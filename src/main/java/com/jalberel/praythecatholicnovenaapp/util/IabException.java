/*
 * Checked exception type adding no members to Exception.
 */
package com.jalberel.praythecatholicnovenaapp.util;

public class IabException extends Exception {
}
