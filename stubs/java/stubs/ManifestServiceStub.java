// Stand-in for the client platform's manifest service: downloads for real, checks size and MD5,
// and verifies Base64 SHA256withRSA signatures against PEM public keys.
package stubs;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.ma.client.api.ManifestService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;

public class ManifestServiceStub implements ManifestService {

    @Override
    public void downloadManifestFile(URL pManifestUrl, Path pTargetFile, int pTimeoutMillis) throws IOException {
        new FileDownloaderFactory().download(pManifestUrl, pTargetFile, pTimeoutMillis, null);
    }

    /**
     * A manifest is signed over its own bytes with its signature value left empty.
     */
    @Override
    public void verifyManifest(File pManifestFile, String pSha256Signature, Set<Path> pPublicKeyPaths) throws IOException, InvalidSignatureException {
        String vUnsignedManifest = Files.readString(pManifestFile.toPath()).replace("\"" + pSha256Signature + "\"", "\"\"");
        verify(vUnsignedManifest.getBytes(StandardCharsets.UTF_8), pSha256Signature, pPublicKeyPaths);
    }

    @Override
    public void downloadFile(FileDownloaderFactory pFileDownloaderFactory, String pName, URL pUrl, long pSizeInBytes, File pTargetFile,
            String pMd5Checksum, String pSha256Signature, Set<Path> pPublicKeyPaths, ProgressMonitor pProgressMonitor) throws IOException {
        pFileDownloaderFactory.download(pUrl, pTargetFile.toPath(), -1, pProgressMonitor);
        byte[] vContent = Files.readAllBytes(pTargetFile.toPath());
        try {
            String vMd5Checksum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(vContent));
            if (vContent.length != pSizeInBytes || !vMd5Checksum.equalsIgnoreCase(pMd5Checksum)) {
                throw new IOException(pName + ": " + vContent.length + " bytes with MD5 " + vMd5Checksum + ", expected " + pSizeInBytes + " bytes with MD5 " + pMd5Checksum);
            }
            verify(vContent, pSha256Signature, pPublicKeyPaths);
        } catch (GeneralSecurityException | InvalidSignatureException vException) {
            throw new IOException(pName + ": " + vException.getMessage(), vException);
        }
    }

    /**
     * Passes when one of the PEM public keys verifies the signature over the data.
     */
    private static void verify(byte[] pData, String pSha256Signature, Set<Path> pPublicKeyPaths) throws IOException, InvalidSignatureException {
        try {
            byte[] vSignature = Base64.getDecoder().decode(pSha256Signature);
            for (Path vPublicKeyPath : pPublicKeyPaths) {
                String vPem = Files.readString(vPublicKeyPath).replaceAll("-----[A-Z ]+-----|\\s", "");
                Signature vVerifier = Signature.getInstance("SHA256withRSA");
                vVerifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(vPem))));
                vVerifier.update(pData);
                if (vVerifier.verify(vSignature)) {
                    return;
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException vException) {
            throw new InvalidSignatureException("Signature could not be checked: " + vException.getMessage());
        }
        throw new InvalidSignatureException("No public key verifies the signature");
    }
}
