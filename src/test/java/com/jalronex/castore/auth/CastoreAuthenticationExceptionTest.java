package com.jalronex.castore.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CastoreAuthenticationExceptionTest {

    @Test
    public void messageFollowsTheCode() {
        assertTrue(new CastoreAuthenticationException(CastoreAuthenticationException.ERR_REQ_TOKEN).getMessage()
                .startsWith("Error 1 : Impossible to retrieve the token."));
        assertEquals("no error.", new CastoreAuthenticationException(42).getMessage());
    }
}
