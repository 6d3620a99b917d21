package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host application's part: writes a JSON config encrypted for the
 * path it is written to, as bt.signer.Main.decryptConfigFile reads it (AES-128-CBC,
 * key from the path exactly as given plus the salt, the IV in the first 16 bytes).
 *   java -cp "target/test-classes:target/lib/*" stubs.EncryptConfig config.json config.enc
 */
public final class EncryptConfig {

    private static final byte[] SALT = "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    private EncryptConfig() {
    }

    public static void encrypt(String json, String encryptedFilePath) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(encryptedFilePath.getBytes(StandardCharsets.UTF_8));
        byte[] key = sha256.digest(SALT);
        for (int i = 0; i < 378; i++) {
            key = sha256.digest(key);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] content = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, content, 16, encrypted.length);
        Files.write(Paths.get(encryptedFilePath), content);
    }

    public static void main(String[] args) throws Exception {
        encrypt(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), args[1]);
    }
}
