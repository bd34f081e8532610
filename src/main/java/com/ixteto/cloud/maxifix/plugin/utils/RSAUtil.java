package com.ixteto.cloud.maxifix.plugin.utils;

import android.util.Base64;

import com.ixteto.cloud.common.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {

    /**
     * RSA (PKCS#1 padding) of the UTF-8 text with an X.509 public key given in Base64; the cipher text in
     * Base64, or "" when the key can't be used.
     */
    public static String encryptByPublicKey(String data, String publicKeyBase64) {
        try {
            byte[] keyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.d("RSAUtil", "encryption failed: " + e);
            return "";
        }
    }
}
