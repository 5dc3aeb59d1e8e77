package com.norvatia.ml.utils;

/**
 * Checked exception used by the file helpers in Utils to report read and write failures, wrapping
 * the underlying I/O error.
 */
public class MLException extends Exception {

	private static final long serialVersionUID = 1L;

	public MLException(String msg) {
		super(msg);
	}
	
	public MLException(Throwable cause) {
        super(cause);
    }
	
	public MLException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
