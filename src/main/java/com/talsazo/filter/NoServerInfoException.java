/*
 * Checked exception that the proxy code reports as a blank server setting.
 */
package com.talsazo.filter;

public class NoServerInfoException extends Exception {

}
