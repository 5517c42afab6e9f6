/*
 * Stand-in for the platform manager's web repository failure (outside code no registry serves):
 * carries a status code the spm library passes on.
 */
package com.zallador.plm.sd.web.repository;

public class WebRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}
