package com.jalronex.castore.auth;

/**
 * Gestion des exceptions du service d'authentification
 *
 */
public class CastoreAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int ERR_REQ_TOKEN = 1;

    int errorCode = -1;

    public CastoreAuthenticationException(int typeError) {
        errorCode = typeError;
    }

    /**
     * Gets the error message based on the errorCode
     * 
     * @return the user friendly message
     */
    @Override
    public String getMessage() {
        String msg = "no error.";

        switch (errorCode) {
            case ERR_REQ_TOKEN :
                msg = "Error 1 : Impossible to retrieve the token. Please check internet connection or API identifiers.";
                break;
        }

        return msg;
    }

}
