package com.jalronex.castore.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TokenObjectTest {

    @Test
    public void requestTokenAnswerGivesTokenAndSecretByPosition() {
        TokenObject token = new TokenObject("oauth_token=rtoken1&oauth_token_secret=s1&oauth_callback_confirmed=true");

        assertEquals("rtoken1", token.mToken);
        assertEquals("s1", token.mTokenSecret);
    }

    @Test
    public void answerWithoutRequestTokenKeepsBothNull() {
        TokenObject token = new TokenObject("oauth_token=a1&oauth_token_secret=s1");

        assertNull(token.mToken);
        assertNull(token.mTokenSecret);
    }

    @Test
    public void sessionWithoutIdGivesEmptyUserId() throws Exception {
        TokenObject token = new TokenObject(null);
        token.setUserId("{\"name\":\"alice\"}");

        assertEquals("", token.userId);
    }
}
