/*
 * Checks that SecurityServiceImpl.serviceAuth accepts a TokenGenerator token only for the key, URL
 * and body it was made from. It also pins the HMAC and MD5 helpers to fixed expected outputs.
 */
package com.torrono.pay.jiangsu.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TokenGeneratorTest {

	private static final String URL = "/1.0/hop/svc/pay/toPay.ajax";
	private static final String BODY = "{\"orderid\":\"order1\",\"productunit\":\"个\"}";

	@Test
	public void serviceAuthAcceptsOnlyTheTokenOfTheSameRequest() {
		String token = TokenGenerator.genToken("key", URL, BODY);
		SecurityServiceImpl security = new SecurityServiceImpl();
		assertTrue(security.serviceAuth("key", token, URL, BODY));
		// Only the body differs here, and on the next line only the key differs.
		assertFalse(security.serviceAuth("key", token, URL, "{\"orderid\":\"order2\"}"));
		assertFalse(security.serviceAuth("key", TokenGenerator.genToken("other", URL, BODY), URL, BODY));
		assertEquals("", TokenGenerator.genToken("", URL, BODY));
		assertFalse(security.serviceAuth("", token, URL, BODY));
	}

	@Test
	public void signingGivesKnownAnswers() {
		// RFC 4231 test case 2
		assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
				HMAC.encryptHMAC("what do ya want for nothing?", "Jefe"));
		// Lowercase hex, so md5Encode leaves the case exactly as Base16Encoder produces it.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.md5Encode("abc"));
	}
}
