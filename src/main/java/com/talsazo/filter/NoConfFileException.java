/*
 * Signals that WEB-INF/server.conf does not exist under the web root.
 */
package com.talsazo.filter;

public class NoConfFileException extends Exception {

}
