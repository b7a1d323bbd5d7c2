/*
 * Extracts a ZIP whose single top-level folder is iGO into a new iGO directory under a given
 * parent, refusing anything it cannot fully validate first. extract checks that the destination is
 * absent, the archive hash and the raw central directory. It then walks the entries once to
 * validate names, casing, file/directory consistency and sizes against the declared total, and
 * reads every entry to check its CRC before creating any directory. Only then does it create iGO
 * and write entries, re-checking each parent directory for links or replacement just before
 * writing. On a write failure the partly filled iGO folder is left in place and reported.
 */
package com.dratavio.plus.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SafeZipExtractor {
    /**
     * Caps the summed sizes of skipped save entries, which do not count toward the caller's
     * declared size but are still bounded.
     */
    public static final long MAX_SKIPPED_BYTES = 256L * 1024L * 1024L;
    /**
     * Enforced both against the central directory count and during the entry walk.
     */
    public static final int MAX_ENTRIES = 100_000;
    public static final long MAX_CENTRAL_BYTES = 16L * 1024L * 1024L;
    private SafeZipExtractor() {}

    /**
     * writtenBytes sums the counts for written files; directories are not counted in writtenFiles,
     * and skippedEntries counts save entries that were left out.
     */
    public static final class Result {
        public final File destination;
        public final long writtenBytes;
        public final int writtenFiles;
        public final int skippedEntries;
        Result(File d, long b, int f, int s){destination=d;writtenBytes=b;writtenFiles=f;skippedEntries=s;}
    }

    /**
     * Receives running written bytes against the caller's declared total; extract calls it once
     * more at the end with the final total.
     */
    public interface Progress { void onProgress(long writtenBytes, long declaredBytes); }

    /**
     * Scans the canonical parent's listing for an entry named iGO in any letter case, so a
     * differently cased folder also blocks. A null listing is treated as unreadable, not empty.
     * extract calls this at the start and again just before creating iGO.
     */
    public static void assertDestinationAbsent(File parent) throws IOException {
        File root = parent.getCanonicalFile();
        if (!root.isDirectory()) throw new IOException("Internal storage is not available");
        File[] children = root.listFiles();
        if (children == null) throw new IOException("Cannot inspect internal storage; check file access permission");
        for (File child : children) if (child.getName().equalsIgnoreCase("iGO")) throw new IOException("iGO already exists. Rename or remove the existing iGO folder yourself before installation. No files have been deleted.");
    }

    /**
     * Save entries are always skipped through this overload.
     */
    public static Result extract(File archive, File parent, String expectedHash, long declaredSize, Progress progress) throws IOException {
        return extract(archive, parent, expectedHash, declaredSize, progress, false);
    }

    /**
     * declaredSize must equal the sum of the non-skipped entry sizes exactly: entries of 10 and 30
     * bytes plus a skipped save entry of 5 need 40. The hash, central directory and full entry
     * validation all run before the first write.
     */
    public static Result extract(File archive, File parent, String expectedHash, long declaredSize, Progress progress, boolean includeSaveDirectory) throws IOException {
        if (declaredSize < 0) throw new IOException("Missing unpacked_size");
        assertDestinationAbsent(parent);
        Hashes.verifySha256(archive, expectedHash);
        inspectCentralDirectory(archive);
        Path parentPath = parent.getCanonicalFile().toPath();
        Path igo = parentPath.resolve("iGO");
        ArrayList<Item> items = new ArrayList<>();
        // lowerPaths holds lowercase full paths to catch exact or case-only duplicates. types maps
        // each lowercase path prefix to whether it is a directory. caseNames maps that prefix to
        // the first spelling seen.
        Set<String> lowerPaths = new HashSet<>(); Map<String,Boolean> types = new HashMap<>(); Map<String,String> caseNames=new HashMap<>();
        long declared = 0; long skippedBytes=0; int skipped=0;
        try (ZipFile zip = new ZipFile(archive)) {
            // First pass: validate every entry before anything is written.
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                checkInterrupted();
                ZipEntry entry = e.nextElement();
                if (items.size() >= MAX_ENTRIES) throw new IOException("Too many ZIP entries");
                String path = validatePath(entry); if (!lowerPaths.add(path.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate ZIP path: " + path);
                // "iGO/maps/a.fbl" gives "maps/a.fbl"; the bare iGO directory gives an empty
                // string and is never written.
                String rel = path.equals("iGO") ? "" : path.substring(4);
                String[] parts = path.split("/"); String lower="", exact="";
                // Every prefix is registered, so "iGO/Maps/a" followed by "iGO/maps/b" fails on
                // the two spellings of "igo/maps". A file "iGO/x" followed by "iGO/x/y" fails
                // because "igo/x" is now needed as a directory.
                for (int i=0;i<parts.length;i++) { lower += (i==0?"":"/")+parts[i].toLowerCase(Locale.ROOT); exact += (i==0?"":"/")+parts[i]; String prev=caseNames.putIfAbsent(lower,exact); if(prev!=null&&!prev.equals(exact)) throw new IOException("Case-ambiguous ZIP path: "+path); boolean dir=i<parts.length-1||entry.isDirectory(); Boolean prevType=types.putIfAbsent(lower,dir); if(prevType!=null&&prevType!=dir) throw new IOException("File/directory collision: "+path); }
                // A save folder directly under iGO, in any case, is left out unless requested; its
                // entries still pass every path check.
                boolean skip = !includeSaveDirectory && parts.length > 1 && parts[1].equalsIgnoreCase("save");
                // Size and CRC must be known up front because they drive the size totals and the
                // CRC check.
                if (entry.getSize() < 0 || entry.getCrc() < 0) throw new IOException("Missing ZIP entry metadata");
                if (entry.isDirectory() && entry.getSize() != 0) throw new IOException("Directory contains data: " + path);
                // boundedAdd throws as soon as a running total passes its limit, so an oversized
                // archive fails during the walk.
                if (skip) { skipped++; skippedBytes = boundedAdd(skippedBytes, entry.getSize(), MAX_SKIPPED_BYTES); } else declared = boundedAdd(declared, entry.getSize(), declaredSize);
                items.add(new Item(entry,rel,skip));
            }
            if (items.isEmpty()) throw new IOException("ZIP is empty"); if (declared != declaredSize) throw new IOException("unpacked_size mismatch");
            // Decompresses every entry, skipped ones included, and discards the output, so any
            // size or CRC mismatch aborts before the disk is touched.
            for (Item i:items) verifyEntry(zip,i.entry,null,null,0,declaredSize);
            // createDirectory fails if iGO appeared since the check, so an existing folder is
            // never reused.
            assertDestinationAbsent(parent); Files.createDirectory(igo);
            long total=0; int files=0;
            try {
                for (Item i : items) {
                    // Skipped entries and the bare iGO entry produce nothing; directory entries
                    // are created even when empty.
                    checkInterrupted(); if (i.skipped || i.relative.isEmpty()) continue; Path out = igo.resolve(i.relative).normalize();
                    // Second guard after normalize; validatePath already rejects ".." segments.
                    if (!out.startsWith(igo)) throw new IOException("Path escapes iGO");
                    ensureDirectories(igo, i.entry.isDirectory() ? out : out.getParent());
                    if (i.entry.isDirectory()) continue;
                    // Re-checked right before opening, so a parent swapped for a link after
                    // ensureDirectories is refused. CREATE_NEW and NOFOLLOW_LINKS also refuse an
                    // existing file or link at out.
                    assertSafeParent(igo, out.getParent());
                    // total is handed over as the bytes already written, and the returned count is
                    // added to it.
                    try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) { total += ArchiveIndex.recordWritten(zip, i.entry, os, progress, total, declaredSize); } files++;
                }
            } catch (IOException | RuntimeException ex) {
                // Any failure once the folder exists, runtime errors included, is wrapped with a
                // notice that the folder was kept; nothing is deleted.
                throw new IOException("Installation incomplete. The newly created iGO folder was retained; rename or remove it yourself before retrying. " + ex.getMessage(), ex);
            }
            if (progress!=null) progress.onProgress(total, declaredSize);
            return new Result(igo.toFile(), total, files, skipped);
        }
    }
    /**
     * Returns the name without a trailing slash, so "iGO/maps/" becomes "iGO/maps". A bare "iGO"
     * is accepted only as a directory entry. Empty segments (from "//"), "." and "..", colons, a
     * trailing dot or space, over-long or control-character segments, "install", APK container
     * names, a second-level iGO and methods other than stored or deflated are all rejected.
     */
    static String validatePath(ZipEntry e) throws IOException { String n=e.getName(); if(n==null||n.isEmpty()||n.length()>4096||n.indexOf('\\')>=0||n.startsWith("/")) throw new IOException("Unsafe ZIP path"); String canonical=n.endsWith("/")?n.substring(0,n.length()-1):n; String[] parts=canonical.split("/",-1); if(!parts[0].equals("iGO")||(parts.length==1&&!e.isDirectory())) throw new IOException("ZIP must contain exactly one top-level folder named iGO"); for(String p:parts){ if(p.isEmpty()||p.equals(".")||p.equals("..")||p.indexOf(':')>=0||p.endsWith(".")||p.endsWith(" ")||p.length()>255) throw new IOException("Unsafe ZIP path: "+n); for(int c=0;c<p.length();c++) if(Character.isISOControl(p.charAt(c))) throw new IOException("Control character in ZIP path"); String l=p.toLowerCase(Locale.ROOT); if(l.equals("install")) throw new IOException("Forbidden install path: "+n); if(l.endsWith(".apk")||l.endsWith(".apks")||l.endsWith(".xapk")||l.endsWith(".apkm")) throw new IOException("APK containers are forbidden inside navigation ZIPs: "+n);} if(parts.length>1&&parts[1].equalsIgnoreCase("iGO")) throw new IOException("Nested iGO/iGO folder is forbidden"); if(e.getMethod()!=ZipEntry.STORED&&e.getMethod()!=ZipEntry.DEFLATED) throw new IOException("Unsupported ZIP compression"); return canonical; }
    /**
     * Streams the entry in 128 KiB chunks, feeding a CRC32 and copying to out when it is non-null.
     * The byte count is bounded by the entry's declared size, so a longer stream fails mid-read.
     * Both size and CRC must match at the end.
     */
    static long verifyEntry(ZipFile zip, ZipEntry e, OutputStream out, Progress p, long before, long total) throws IOException { CRC32 crc=new CRC32(); byte[] b=new byte[128*1024]; long n=0; try(InputStream is=zip.getInputStream(e)){ int r; while((r=is.read(b))!=-1){checkInterrupted(); n=boundedAdd(n,r,e.getSize()); crc.update(b,0,r); if(out!=null)out.write(b,0,r); if(p!=null)p.onProgress(before+n,total);}} if(n!=e.getSize()||crc.getValue()!=e.getCrc()) throw new IOException("ZIP entry size or CRC mismatch: "+e.getName()); return n; }
    /**
     * Written as delta > max - base so the check cannot overflow. With base 90 and max 100, a
     * delta of 20 fails because 20 > 10, while a delta of 10 gives exactly 100.
     */
    private static long boundedAdd(long base, long delta, long max) throws IOException { if (delta < 0 || base > max || delta > max - base) throw new IOException("ZIP exceeds declared size or safety limit"); return base + delta; }
    /**
     * Walks from base to target one name at a time, creating missing levels and checking each one.
     * When target equals base, the single empty element is skipped.
     */
    private static void ensureDirectories(Path base, Path target) throws IOException { assertSafeParent(base, base); Path cur=base; for(Path part:base.relativize(target)){ if(part.toString().isEmpty()) continue; cur=cur.resolve(part); if(!Files.exists(cur,LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(cur); assertSafeParent(base, cur);} }
    /**
     * Passes only a real directory, not a link, whose real path equals its normalized absolute
     * path (so no link above it either) and which lies under base.
     */
    private static void assertSafeParent(Path base, Path directory) throws IOException { if(!Files.isDirectory(directory,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(directory)||!directory.toRealPath().equals(directory.toAbsolutePath().normalize())||!directory.startsWith(base)) throw new IOException("Destination directory was replaced or is unsafe"); }
    /**
     * Reads the flag without clearing it, so callers further up still see the interrupt.
     */
    private static void checkInterrupted() throws IOException { if (Thread.currentThread().isInterrupted()) throw new IOException("Operation interrupted"); }
    private static final class Item { final ZipEntry entry; final String relative; final boolean skipped; Item(ZipEntry e,String r,boolean s){entry=e;relative=r;skipped=s;}}

    /**
     * Parses the raw ZIP structures directly, independent of ZipFile, to reject split, encrypted
     * or unusually compressed archives, link or special-file entries, and inconsistent bounds.
     */
    static void inspectCentralDirectory(File archive) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r")) {
            long len=raf.length(); if(len<22) throw new IOException("Truncated ZIP");
            // The end record is 22 bytes and can be followed by a comment of up to 65535 bytes, so
            // the search runs backward over that range. A signature counts only if its comment
            // length reaches exactly to the end of the file.
            long eocd=-1, min=Math.max(0,len-22-65535); for(long p=len-22;p>=min;p--){raf.seek(p); if(readUnsignedIntLe(raf)==0x06054b50){raf.seek(p+20); if(p+22+readUnsignedShortLe(raf)==len){eocd=p;break;}}}
            if(eocd<0) throw new IOException("ZIP end record not found");
            // Both disk numbers must be zero and this disk's entry count must equal the total;
            // otherwise the archive spans several disks.
            raf.seek(eocd+4); int d=readUnsignedShortLe(raf),s=readUnsignedShortLe(raf),den=readUnsignedShortLe(raf),ten=readUnsignedShortLe(raf); long cs=readUnsignedIntLe(raf),co=readUnsignedIntLe(raf); if(d!=0||s!=0||den!=ten) throw new IOException("Split ZIP is unsupported");
            long count=ten;
            // Saturated fields mean ZIP64. The locator 20 bytes before the end record points to
            // the ZIP64 end record, whose 64-bit count, size and offset replace the short ones,
            // and that record becomes the upper bound.
            if(ten==0xffff||cs==0xffffffffL||co==0xffffffffL){long locator=eocd-20; if(locator<0) throw new IOException("ZIP64 locator missing"); raf.seek(locator); if(readUnsignedIntLe(raf)!=0x07064b50||readUnsignedIntLe(raf)!=0)throw new IOException("Invalid ZIP64 locator"); long z=readUnsignedLongLe(raf); if(readUnsignedIntLe(raf)!=1||z>eocd-56)throw new IOException("Split or invalid ZIP64"); raf.seek(z); if(readUnsignedIntLe(raf)!=0x06064b50||readUnsignedLongLe(raf)<44)throw new IOException("Invalid ZIP64 end record"); readUnsignedShortLe(raf); readUnsignedShortLe(raf); if(readUnsignedIntLe(raf)!=0||readUnsignedIntLe(raf)!=0)throw new IOException("Split ZIP64 unsupported"); long d0=readUnsignedLongLe(raf); count=readUnsignedLongLe(raf); cs=readUnsignedLongLe(raf); co=readUnsignedLongLe(raf); if(d0!=count)throw new IOException("Split ZIP64 unsupported"); eocd=z; }
            // The directory must fit before the end record. With offset 1000, size 200 and the end
            // record at 1150, it fails because 200 > 150.
            if(count==0||count>MAX_ENTRIES||cs>MAX_CENTRAL_BYTES||co>eocd||cs>eocd-co) throw new IOException("Invalid central directory bounds"); raf.seek(co);
            // Each 46-byte fixed header is checked for signature, encryption flags, method and
            // disk. For Unix or macOS hosts, the file type in the upper attribute bits must be
            // none, regular or directory. The entries must fill the directory exactly.
            for(long i=0;i<count;i++){ long start=raf.getFilePointer(); if(start>co+cs-46||readUnsignedIntLe(raf)!=0x02014b50) throw new IOException("Invalid central entry"); int made=readUnsignedShortLe(raf); readUnsignedShortLe(raf); int flags=readUnsignedShortLe(raf); int method=readUnsignedShortLe(raf); if((flags&0x2041)!=0) throw new IOException("Encrypted ZIP is unsupported"); if(method!=ZipEntry.STORED&&method!=ZipEntry.DEFLATED) throw new IOException("Unsupported ZIP compression"); raf.seek(start+28); int name=readUnsignedShortLe(raf), extra=readUnsignedShortLe(raf), comment=readUnsignedShortLe(raf), disk=readUnsignedShortLe(raf); raf.seek(start+38); long attrs=readUnsignedIntLe(raf); int mode=(int)((attrs>>>16)&0xf000); int host=made>>>8; if(host==3||host==19){ if(mode!=0&&mode!=0x8000&&mode!=0x4000) throw new IOException("Symlink or special file in ZIP"); } if(disk!=0) throw new IOException("Split ZIP entry unsupported"); long next=start+46+name+extra+comment; if(next>co+cs)throw new IOException("Invalid central entry bounds"); raf.seek(next);} if(raf.getFilePointer()!=co+cs) throw new IOException("Unexpected central directory data");
        }
    }
    /**
     * Little-endian: the low byte comes first, so bytes 0x34 0x12 give 0x1234.
     */
    private static int readUnsignedShortLe(RandomAccessFile raf) throws IOException { int a=raf.readUnsignedByte(); return a|(raf.readUnsignedByte()<<8); }
    private static long readUnsignedIntLe(RandomAccessFile raf) throws IOException { long a=readUnsignedShortLe(raf); return a|((long)readUnsignedShortLe(raf)<<16); }
    /**
     * A set top bit in the high word is rejected, which keeps the result a non-negative long.
     */
    private static long readUnsignedLongLe(RandomAccessFile raf) throws IOException { long a=readUnsignedIntLe(raf),b=readUnsignedIntLe(raf); if((b&0x80000000L)!=0) throw new IOException("Unsupported unsigned ZIP64 size"); return a|(b<<32); }
}
