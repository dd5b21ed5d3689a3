/*
 * Builds a signed update site for tests. Each addFile writes content under the folder and records
 * a JSON entry with its size, MD5 and SHA256withRSA signature. writeManifest wraps the recorded
 * entries and signs the result, and serve exposes the folder over HTTP. The key pair is generated
 * per instance and its public half is written as PEM. Entries keep call order, and a file added
 * twice is listed twice.
 */
package swup.ma.client;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/**
 * An update site in a folder for the tests: files and a manifest signed with a key pair of its own,
 * served over HTTP on 127.0.0.1.
 */
public class UpdateSite {
    public final Path aFolder;
    /**
     * Written beside the folder through resolveSibling, so sites whose folders share a parent use
     * the same key.pem path.
     */
    public final Path aPublicKey;
    private final KeyPair aKeyPair;
    private final List<String> aApplicationFiles = new ArrayList<>();

    public UpdateSite(Path pFolder) throws Exception {
        aFolder = Files.createDirectories(pFolder);
        aKeyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The MIME encoder breaks the base64 into lines of at most 76 characters, separated by
        // CRLF, between the PEM header and footer.
        aPublicKey = Files.writeString(pFolder.resolveSibling("key.pem"),
                "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(aKeyPair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
    }

    public static String applicationFile(String pInstallPath, String pDownloadPath, long pSize, String pMd5, String pSignature) {
        // Values go into the JSON unescaped, so they must not contain quotes or backslashes.
        return String.format("{\"relativeInstallPath\": \"%s\", \"relativeDownloadUrl\": \"%s\", \"sizeInBytes\": %d, \"md5Checksum\": \"%s\", \"sha256Signature\": \"%s\"}",
                pInstallPath, pDownloadPath, pSize, pMd5, pSignature);
    }

    public static String manifest(String pName, String pVersion, List<String> pApplicationFiles) {
        // The manifest's own signature is left empty here; writeManifest signs this exact text and
        // only then fills the field in.
        return String.format("{\"updateApplication\": {\"name\": \"%s\", \"version\": \"%s\", \"sha256Signature\": \"\", \"applicationFiles\": [%s]}}",
                pName, pVersion, String.join(", ", pApplicationFiles));
    }

    /**
     * Writes the file under its download path and lists it, with the given MD5 checksum or, when
     * null, the right one.
     */
    public void addFile(String pInstallPath, String pDownloadPath, String pContent, String pMd5) throws Exception {
        byte[] vContent = pContent.getBytes(StandardCharsets.UTF_8);
        Path vFile = aFolder.resolve(pDownloadPath);
        Files.createDirectories(vFile.getParent());
        Files.write(vFile, vContent);
        // A caller-given checksum lets a test list a wrong MD5 while the entry's signature still
        // matches the content.
        String vMd5 = pMd5 != null ? pMd5 : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(vContent));
        // The size is the UTF-8 byte count, for example 7 for "plug-in".
        aApplicationFiles.add(applicationFile(pInstallPath, pDownloadPath, vContent.length, vMd5, sign(vContent)));
    }

    /**
     * Writes updateApplication.json, signed over its bytes with its own signature left empty.
     */
    public Path writeManifest(String pVersion) throws Exception {
        String vManifest = manifest("App", pVersion, aApplicationFiles);
        String vSignature = sign(vManifest.getBytes(StandardCharsets.UTF_8));
        // Only the manifest's own field matches the empty pattern, because every file entry
        // carries a non-empty signature from sign.
        return Files.writeString(aFolder.resolve("updateApplication.json"), vManifest.replace("\"sha256Signature\": \"\"", "\"sha256Signature\": \"" + vSignature + "\""));
    }

    public HttpServer serve() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress. A backlog
        // of 0 takes the system default.
        HttpServer vServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        vServer.createContext("/", pExchange -> {
            // The leading slash is dropped so the path resolves inside the folder, for example
            // "/updateApplication.json" gives <folder>/updateApplication.json.
            Path vFile = aFolder.resolve(pExchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(vFile)) {
                // A non-empty file is sent with a fixed length. An empty one has size 0, which
                // HttpExchange takes as chunked.
                pExchange.sendResponseHeaders(200, Files.size(vFile));
                Files.copy(vFile, pExchange.getResponseBody());
            } else {
                // A length of -1 sends the status with no body.
                pExchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the exchange in both branches so the client's read completes.
            pExchange.close();
        });
        vServer.start();
        return vServer;
    }

    /**
     * Returns plain base64 without line breaks, the form the manifest's signature fields hold.
     */
    private String sign(byte[] pData) throws Exception {
        Signature vSigner = Signature.getInstance("SHA256withRSA");
        vSigner.initSign(aKeyPair.getPrivate());
        vSigner.update(pData);
        return Base64.getEncoder().encodeToString(vSigner.sign());
    }
}
