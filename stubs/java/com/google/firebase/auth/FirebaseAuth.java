// Stand-in for Firebase Auth: signs users in locally, with no sign-in service behind it.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Anonymous users get a fresh random UID and no photo. A provider credential always signs in, and
 * the same provider and token give the same UID and a photo URL. A custom token is
 * "<uid>.<signature>", the signature being the lowercase hex HMAC-SHA256 of the uid's UTF-8 bytes
 * keyed with SIGNING_KEY: the same format the function server issues.
 */
public class FirebaseAuth {
    private static final String SIGNING_KEY = "nyum-functions-signing-key";
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = hex(sha256(credential.provider + ":" + credential.token)).substring(0, 28);
        String photo = "https://images.example/photos/" + credential.provider.replace(".com", "") + ".png";
        return signIn(new FirebaseUser(uid, Uri.parse(photo)));
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        int dot = token.lastIndexOf('.');
        String uid = dot > 0 ? token.substring(0, dot) : "";
        if (uid.isEmpty() || !token.substring(dot + 1).equals(sign(uid))) {
            TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
            source.setException(new FirebaseException("The custom token is not valid."));
            return source.getTask();
        }
        return signIn(new FirebaseUser(uid, null));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult(user));
        return source.getTask();
    }

    private static String sign(String uid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(uid.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
