/*
 * Supplies a PDF guide file in the app cache directory, choosing between an external copy on
 * shared storage and the language-specific bundled asset. file uses the external copy only for the
 * Russian interface and only when that copy passes every check; otherwise it falls back to the
 * bundled copy. The external path copies to a temporary file while hashing it, then rejects copies
 * that changed mid-copy, are listed as superseded, or whose links don't fit the rendered pages,
 * and renames survivors to a hash-named snapshot. The bundled path re-extracts the asset only when
 * the cached copy's size or SHA-256 doesn't match, then removes older bundled copies. Both public
 * file methods lock on the class because they share fixed temporary names and the snapshot fields.
 */
package com.dratavio.plus.ui;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.dratavio.plus.core.GuideLinks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

public final class BundledGuide {
  /**
   * This is the expected SHA-256 of the Russian asset and equals the first entry of LOCAL_HASHES.
   */
  private static final String HASH =
    "673a4cde990b0dea9d82d2fe1be0e881fc0666c2ada1d8640c05b3e3792f2665";
  private static final String REVIEWED_STANDALONE_HASH =
    "673a4cde990b0dea9d82d2fe1be0e881fc0666c2ada1d8640c05b3e3792f2665";
  private static final long REVIEWED_STANDALONE_SIZE = 8825732L;
  private static final long SIZE = 8825732L;
  /**
   * The limit is 40 MiB (41943040 bytes) and applies both to copying the external file and to
   * reading it for link validation.
   */
  private static final long MAX_BYTES = 40L * 1024L * 1024L;
  private static final int MAX_PAGES = 512;
  /**
   * LOCAL_HASHES, LOCAL_SIZES and LOCAL_ASSETS are parallel arrays indexed by languageIndex: 0
   * Russian, 1 Ukrainian, 2 Polish, 3 any other language.
   */
  private static final String[] LOCAL_HASHES = {
    HASH,
    "1f47ac0e9230c1cd3b9bb9ea0adfa5af6649ccc57e5b83200a8abbf7f98ec173",
    "4f1f35f25ecce27979cbab3cc081f27dd19ee5ff829c6932437965bef5ae0d56",
    "ac3f3c51ea216a11f5304ed10c74ad79264255fc5fb4a42c738f6c5bc525c17d"
  };
  private static final long[] LOCAL_SIZES = {
    8825732L, 8783746L, 8027871L, 5759012L
  };
  private static final String[] LOCAL_ASSETS = {
    "readme.pdf", "readme-uk.pdf", "readme-pl.pdf", "readme-en.pdf"
  };
  // Внешний файл разрешён только для русского интерфейса. Все остальные
  // языки всегда получают встроенную версию, независимо от внешней копии.
  private static final File EXTERNAL =
    new File("/storage/emulated/0/iGO/readme.pdf");
  /**
   * This is the most recently accepted external snapshot, kept so it can be deleted once a
   * snapshot with a different hash replaces it. The next three fields record that snapshot's size,
   * modification time and when its check began.
   */
  private static File externalSnapshot;
  private static long externalModified;
  private static long externalSize;
  private static long externalCheckedAt;

  private BundledGuide() {
  }

  /**
   * Any other language, including null, falls through to index 3.
   */
  private static int languageIndex(Context context) {
    String language = ConsentTexts.language(context);
    if ("ru".equals(language)) return 0;
    if ("uk".equals(language)) return 1;
    if ("pl".equals(language)) return 2;
    return 3;
  }

  public static String assetName(Context context) {
    return LOCAL_ASSETS[languageIndex(context)];
  }

  // Известные устаревшие снимки внешнего руководства, вместо которых
  // используется встроенная копия.
  public static boolean preferBundledForHash(String hash) {
    // Returns true only for a non-null hash in this fixed list and never for the current guide
    // hash. The hash must be 64 lowercase hex characters, as produced by hex.
    return hash != null
      && !HASH.equals(hash)
      && !REVIEWED_STANDALONE_HASH.equals(hash)
      && ("1dc4cc4cc2feed996aa76bf6d5ac26fae83ea513f6ceb32f86574160b85b9715".equals(hash)
        || "3006414933372710c35495d16fdfae804a73d48c3289a9bf22dd28aaf5638651".equals(hash)
        || "8f6bc94582b31cdca24e88f55a21628a7f2206aadd327985f0ee9faa3a3a6980".equals(hash)
        || "4d3d058c5025fa057826e0dd3f52ce8dd93f48f840e87f8bd1e74645625e981a".equals(hash)
        || "9656517fadbb265a881626df5a71f6cdd4177b856518966462e5aae0a44329d1".equals(hash)
        || "b1f082fec77c58fd7ed021a5299794332730c3ee1ef1e1df55b9027c823bebbe".equals(hash)
        || "fd33f09bdbd5c45f307ba7338b32e82dcc926fa4efab39a9334d04bdb4166437".equals(hash)
        || "c56d809d7fba8ba59d137556effd27f0fcc4993907be199968a8cbdb40f0668e".equals(hash)
        || "840cd35fa8bb26b04dc4d34e15aaf9eb161c971419b4cce11fa604dffd3bc172".equals(hash)
        || "4b2e692bd287920bd911862a07c148ba78a22c96a2b79998c0d9b5380f804bb5".equals(hash)
        || "350ae8279f7969df5a327f5d7fb477ea0723eb61cdd775f4513486c605b08aa0".equals(hash)
        || "202b00f5356036e4999859119ee67222a698153e01bc983487138e241d6e5e5c".equals(hash)
        || "39ed862fa6fec41c2c8b7704f4058b93d9f04338ef3a2fb294153b2af83c1ac5".equals(hash)
        || "57206a04d496086b2bf1eb962d9921f9fdabb3d1328f5c4672f482baceac6b5c".equals(hash)
        || "9f54729101597ca4d842c4b794abdab653107cbb7d6fc1b2f4e7774d92a20907".equals(hash)
        || "3886ea52af8574bb14ef478a3c1d08cd1c878c59646188ebe2698f11121c9ee4".equals(hash)
        || "58c9d4d550cb360b90f5ee77f904769e5e6bcfbe29339f39279ae1c1bac56dfd".equals(hash)
        || "6e467a262e7797efdae30386418ab7c13b05c5232b70726abddb9ce2682fc5c3".equals(hash)
        || "842519237f80a80562a222164e41c8baec30c0b21200d62f6660fe0514c45f21".equals(hash)
        || "babac38e788fe4320c7601fcf655fadaec6dd03abaa0a9b444874c88be81be05".equals(hash)
        || "89e27a2a471c68ee6c53c1df7762e34fbf1563eec7d841db75980475824b2ec2".equals(hash)
        || "ffd2540b492f60a961cbd9ef6b9b60b8c756cf8e2cc353d77663f9e2e5d792d7".equals(hash)
        || "acb93cc5c92e1558593b35bc5803434316ed8e425a61c0522845a7a5cfdbf9c6".equals(hash)
        || "f40557c408265564b6d4d06a550aed05aea42c0d075592a5a7c60e660ef5fa36".equals(hash)
        || "ad1737fd9858366be63c130887776457cf4811b6f673c65f3710e07cdab3fd26".equals(hash)
        || "dffff3721aca759696a925780d62b4f065a3c12e78efc0c83aa354b448be59c8".equals(hash)
        || "752e033a4bb40f78935c58666b88c95e9c03ce8145f83908fdf5014a76300ce0".equals(hash)
        || "45020ecd16ea916888d52326119742423d02e874f08846d148058e62949467af".equals(hash));
  }

  /**
   * The whole array is hashed; if SHA-256 is unavailable the method answers false instead of
   * throwing.
   */
  public static boolean isSupersededGuide(byte[] bytes) {
    if (bytes == null) return false;
    try {
      return preferBundledForHash(hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
    } catch (Exception ignored) {
      return false;
    }
  }

  public static synchronized File file(Context context) {
    File external = languageIndex(context) == 0
      ? externalFile(context)
      : null;
    // A null from externalFile means some check failed, so the bundled copy is used; that copy can
    // itself be null.
    return external != null ? external : bundledFile(context);
  }

  /**
   * The size test filters cheaply, so hashing runs only when the length equals one of the four
   * sizes. The hash must then match the entry with that same size, so data with the Polish size
   * but the Russian hash is rejected.
   */
  public static boolean isReviewedGuide(byte[] data) {
    if (data == null) return false;
    boolean knownSize = false;
    for (long size : LOCAL_SIZES)
      if (data.length == size) knownSize = true;
    if (!knownSize) return false;
    try {
      String actual = hex(MessageDigest.getInstance("SHA-256").digest(data));
      for (int index = 0; index < LOCAL_HASHES.length; index++)
        if (data.length == LOCAL_SIZES[index]
            && LOCAL_HASHES[index].equals(actual))
          return true;
    } catch (Exception ignored) {}
    return false;
  }

  public static boolean isBuiltIn(byte[] data) {
    return isReviewedGuide(data);
  }

  private static File externalFile(Context context) {
    // This temporary name is fixed and shared across calls, which is why callers must hold the
    // class lock.
    File copy = new File(context.getCacheDir(), "dratavio-external-guide-copy.tmp");
    try {
      if (!EXTERNAL.isFile() || !EXTERNAL.canRead()) return null;
      long size = EXTERNAL.length();
      long modified = EXTERNAL.lastModified();
      // Empty, unreadable-length or oversized files are rejected before any copying.
      if (size <= 0 || size > MAX_BYTES) return null;
      long checkedAt = System.nanoTime();

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long copied = 0;
      try (InputStream input = new FileInputStream(EXTERNAL);
           FileOutputStream output = new FileOutputStream(copy)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
          copied += read;
          // This guards against the file growing past the limit during the copy, even though its
          // length was checked above.
          if (copied > MAX_BYTES)
            throw new IOException("Guide too large");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
        }
        // The copy is flushed to disk before it is validated and renamed.
        output.getFD().sync();
      }
      // The copied byte count and a second read of length and modification time must equal the
      // first readings; any difference means the file changed mid-copy.
      if (copied != size || EXTERNAL.length() != size
          || EXTERNAL.lastModified() != modified)
        throw new IOException("Guide changed during copy");

      String actual = hex(digest.digest());
      if (preferBundledForHash(actual)) return null;
      // The name embeds the full hash, so identical content always lands at the same path and the
      // old-snapshot deletion below skips it.
      File target = new File(context.getCacheDir(),
        "dratavio-external-guide-" + actual + ".pdf");
      if (!renderableWithLinks(copy))
        throw new IOException("Guide links are incompatible");
      movePrivateFile(copy, target);
      File old = externalSnapshot;
      externalSnapshot = target;
      externalModified = modified;
      externalSize = size;
      externalCheckedAt = checkedAt;
      if (old != null && !old.equals(target)) old.delete();
      return target;
    } catch (Exception ignored) {
      return null;
    } catch (OutOfMemoryError ignored) {
      return null;
    } finally {
      // This runs on every path; after a successful move the temporary file is already gone and
      // delete just returns false.
      copy.delete();
    }
  }

  /**
   * Reads the whole file into memory, up to MAX_BYTES, for GuideLinks.parse, then opens it again
   * with PdfRenderer to measure each page. Returns true only if at least one link was parsed,
   * there are 1 to 512 pages, and GuideDocumentValidation.usable accepts the links against the
   * page sizes.
   */
  private static boolean renderableWithLinks(File file) throws Exception {
    byte[] document;
    try (InputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if ((long) output.size() + read > MAX_BYTES) return false;
        output.write(buffer, 0, read);
      }
      document = output.toByteArray();
    }
    List<GuideLinks.Link> links = GuideLinks.parse(document);
    if (links == null || links.isEmpty()) return false;
    try (ParcelFileDescriptor descriptor =
           ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
         PdfRenderer renderer = new PdfRenderer(descriptor)) {
      int pages = renderer.getPageCount();
      if (pages <= 0 || pages > MAX_PAGES) return false;
      float[] pageWidths = new float[pages];
      float[] pageHeights = new float[pages];
      for (int index = 0; index < pages; index++) {
        // Each page is closed before the next is opened, since PdfRenderer allows only one open
        // page at a time.
        try (PdfRenderer.Page page = renderer.openPage(index)) {
          pageWidths[index] = page.getWidth();
          pageHeights[index] = page.getHeight();
        }
      }
      return GuideDocumentValidation.usable(links, pageWidths, pageHeights);
    }
  }

  public static synchronized File bundledFile(Context context) {
    int language = languageIndex(context);
    String expectedHash = LOCAL_HASHES[language];
    long expectedSize = LOCAL_SIZES[language];
    // The name uses the first 16 hex digits of the expected hash, so a language change maps to a
    // different cached file.
    File target = new File(context.getCacheDir(),
      "dratavio-guide-" + expectedHash.substring(0, 16) + ".pdf");
    File temp = new File(context.getCacheDir(), "dratavio-guide-copy.tmp");
    try {
      // A cached copy that already matches is reused without touching the assets.
      if (!validBuiltIn(target, expectedHash, expectedSize)) {
        try (InputStream input = context.getAssets().open(LOCAL_ASSETS[language]);
             FileOutputStream output = new FileOutputStream(temp)) {
          byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) != -1)
            output.write(buffer, 0, read);
          output.getFD().sync();
        }
        // The asset goes to a temporary file and is verified first, so a truncated or mismatched
        // extraction never replaces the target.
        if (!validBuiltIn(temp, expectedHash, expectedSize))
          throw new IOException("Invalid bundled guide");
        movePrivateFile(temp, target);
      }
      // Deletes bundled copies for other hashes, such as the previous language's. Only names with
      // exactly 16 hex digits match, so external snapshots and temporary files are kept.
      File[] cached = context.getCacheDir().listFiles();
      if (cached != null)
        for (File old : cached)
          if (!old.equals(target)
              && old.getName().matches("dratavio-guide-[0-9a-f]{16}\\.pdf"))
            old.delete();
      return target;
    } catch (Exception ignored) {
      return null;
    } catch (OutOfMemoryError ignored) {
      return null;
    } finally {
      temp.delete();
    }
  }

  /**
   * An atomic rename is tried first so readers never see a partial target; where that isn't
   * supported, a plain replacing move is used instead.
   */
  private static void movePrivateFile(File source, File target)
      throws IOException {
    try {
      Files.move(
        source.toPath(),
        target.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException ignored) {
      Files.move(
        source.toPath(),
        target.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static boolean validBuiltIn(File file, String expectedHash, long expectedSize)
      throws Exception {
    // Length is checked first so that files of the wrong size are never hashed.
    if (!file.isFile() || file.length() != expectedSize) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1)
        digest.update(buffer, 0, read);
    }
    return expectedHash.equals(hex(digest.digest()));
  }

  private static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    for (byte value : data)
      out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }
}
