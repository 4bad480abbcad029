/*
 * Builds zip archives in memory from a table of entry name to content, and unpacks archives from
 * bytes, a file path or into a directory. Writing uses java.util.zip; reading uses
 * ZipArchiveInputStream with UTF-8 names and Unicode extra fields. Each reader walks the entries
 * with getNextZipEntry and drains the current entry with an unzip helper before moving on.
 * Failures are logged and reported as a null result rather than thrown.
 */
package com.belrara.ediwinws.cfdi.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class ZipUtils {

	// tamaño del buffer del stream
	public final int BUFFER = 1024;

	public ZipUtils() {
		super();
	}

	/**
	 * Wraps the single file in a one-entry table so it goes through the same writing path as
	 * several files.
	 */
	public byte[] comprimeArchivo(String nombre, byte[] archivo) throws Exception {

		Hashtable<String, byte[]> archivos = new Hashtable<String, byte[]>();
		archivos.put(nombre, archivo);

		return comprimeArchivos(archivos);

	}

	public byte[] comprimeArchivos(Hashtable<String, byte[]> ficheros) throws Exception {
		byte[] result = null;

		// crea el buffer en memoria:
		try {
			ByteArrayOutputStream dest = new ByteArrayOutputStream();
			// Entries are written in the Hashtable's enumeration order, which is not the order
			// they were put in.
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			Enumeration<String> keys = ficheros.keys();
			while (keys.hasMoreElements()) {
				String entryName = keys.nextElement();
				byte[] datos = ficheros.get(entryName);
				ZipEntry entry = new ZipEntry(entryName);
				out.putNextEntry(entry);
				// No closeEntry is needed here: putNextEntry closes the previous entry and close
				// closes the last one.
				out.write(datos);
			}
			// Closing before toByteArray flushes the buffered stream and writes the central
			// directory; reading dest earlier would give a truncated archive.
			out.close();
			result = dest.toByteArray();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			GestorLogs.error(this, "Comprime Archivos", "Error al comprimir los archivos: "+e.toString());
		}
		// Only reached after an exception, so the caller receives null.
		return result;
	}

	/**
	 * Returns the destination path of the last entry written, an empty string when the file is
	 * missing or has no entries, and null if extraction fails.
	 */
	private String descomprimeArchivo(String fichComp, String dirDestino) {
		String fileName = "";

		File fich = new File(fichComp);
		if (fich.exists()) {
			ZipArchiveInputStream zin = null;
			try {
				String encoding = "UTF-8";
				boolean useUnicodeExtraFields = true;
				InputStream in = new BufferedInputStream(new FileInputStream(fichComp));
				zin = new ZipArchiveInputStream(in, encoding, useUnicodeExtraFields);

				// Iterate over all entries
				ZipArchiveEntry entry = null;
				while ((entry = zin.getNextZipEntry()) != null) {
					// Lets see what we are dealing with.
					String normalizedFileName = normalizeFileName(entry.getName());

					fileName = dirDestino +"/"+ normalizedFileName;

					// The helper reads until the current entry ends, so each loop pass extracts
					// exactly one entry.
					unzip(zin, normalizedFileName, dirDestino);
				}
			} catch (Exception e) {
				e.printStackTrace();
				GestorLogs.error(this, "Descomprime Archivo", "Descomprimiendo ...: "+e.toString());
				return null;
			} finally {
				try {
					if (zin != null) {
						zin.close();
					}
				} catch (IOException e) {

				}
			}
		}

		return fileName;
	}

	/**
	 * fileName is appended to dirDestino as given, so entries in subfolders create those folders
	 * first.
	 */
	private void unzip(ZipArchiveInputStream zin, String fileName, String dirDestino) throws IOException {

		File fichero = new File(dirDestino+"/"+fileName);
		File carpeta = fichero.getParentFile();
		// The path always contains "/", so there is a parent; creating it first lets createNewFile
		// succeed for entries in subfolders.
		if (!carpeta.exists()) {
			carpeta.mkdirs();
		}
		fichero.createNewFile();

		FileOutputStream out = new FileOutputStream(dirDestino +"/"+ fileName);
		byte[] b = new byte[512];
		int len = 0;
		while ((len = zin.read(b)) != -1) {
			out.write(b, 0, len);
		}
		out.close();
	}

	/**
	 * After the ASCII step, "/dir a/f.xml" loses its whitespace to become "/dira/f.xml", then its
	 * first character, giving "dira/f.xml"; only one leading character is removed, so "//x" keeps
	 * a slash.
	 */
	private String normalizeFileName(String fileName) {
		String result = UnicodeUtils.toASCII(fileName, "_");
		result = result.replaceAll("\\s+", "");
		result = result.replaceAll("^[^\\w.]", "");
		

		return result;
	}

	/**
	 * Reads the whole file into memory and delegates to the byte-array version; a missing file
	 * yields null.
	 */
	private Hashtable<String, byte[]> descomprimeArchivo(String fichComp) {
		Hashtable<String, byte[]> ficheros = null;
		File fich = new File(fichComp);
		if (fich.exists()) {
			byte[] fichero = FileUtils.lecturaFicheroBinario(fich);
			ficheros = descomprimeArchivo(fichero);
		}
		return ficheros;

	}

	/**
	 * Keys are entry names exactly as stored, without normalization; a repeated name overwrites
	 * the earlier content. An archive with no entries gives an empty table, and a read error gives
	 * null.
	 */
	public Hashtable<String, byte[]> descomprimeArchivo(byte[] fichComp) {
		Hashtable<String, byte[]> ficheros = new Hashtable<String, byte[]>();

		ZipArchiveInputStream zin = null;
		try {

			String encoding = "UTF-8";
			boolean useUnicodeExtraFields = true;
			ByteArrayInputStream in = new ByteArrayInputStream(fichComp);
			zin = new ZipArchiveInputStream(in, encoding, useUnicodeExtraFields);

			// Iterate over all entries
			ZipArchiveEntry entry = null;
			while ((entry = zin.getNextZipEntry()) != null) {

				// Lets see what we are dealing with.
				String unzipFileName = entry.getName();
				byte[] file = unzip(zin);
				if (file != null) {
					ficheros.put(unzipFileName, file);
				} else {

					GestorLogs.error(this, "Descomprime Archivo", "Descomprimiendo fichero del zip: "+unzipFileName);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			GestorLogs.error(this, "Descomprime Archivo", "Descomprimiendo ...: "+e.toString());
			return null;
		} finally {
			try {
				if (zin != null) {
					zin.close();
				}
			} catch (IOException e) {

			}
		}
		return ficheros;
	}

	/**
	 * Collects the current entry in 512-byte chunks; read returns -1 at the end of that entry, not
	 * of the archive.
	 */
	private byte[] unzip(ZipArchiveInputStream zin) throws IOException {
		byte[] fichero = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[512];
		int len = 0;
		while ((len = zin.read(b)) != -1) {
			out.write(b, 0, len);
		}
		fichero = out.toByteArray();
		out.close();
		return fichero;
	}
}
