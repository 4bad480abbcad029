package com.belrara.ediwinws.cfdi.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * Clase para pasar ficheros o partes de ficheros a base 64
 */
public class Base64 implements Serializable {

	/**
	 * Size of the read chunk only. It does not change the encoded output.
	 */
	private int BUFFER = 2048;

	/**
	 * Constructor por defecto
	 */
	public Base64() {
	}

	/**
	 * Constructor con parametro
	 */
	public Base64(int buffer) {
		// A zero or negative size is ignored and the 2048 default is kept.
		if (buffer > 0) {
			BUFFER = buffer;
		}
	}

	/**
	 * Método para pasar un fichero a base 64
	 * 
	 * @param origen
	 *            path del fichero origen
	 * @param destino
	 *            path del fichero destino
	 */
	public void toBase64(String origen, String destino) throws Exception {
		try {

			File fich = new File(destino);
			File dir = fich.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			fich.createNewFile();

			try (FileInputStream fis = new FileInputStream(origen);
					FileOutputStream fos = new FileOutputStream(destino)) {
				// A line length of -1 gives a single unbroken Base64 line with no separators.
				Base64OutputStream os = new Base64OutputStream(fos, true, -1, new byte[0]);
				byte[] data = new byte[BUFFER];
				int leidos = 0;
				while ((leidos = fis.read(data)) != -1) {
					os.write(data, 0, leidos);
				}
				os.flush();
				// The encoder writes its last partial group and padding on close. For example, 5
				// input bytes only become 8 characters, with one '=', at this point.
				os.close();
			}
		} catch (Exception e) {
			GestorLogs.error(this, "toBase64", "Al pasar a base 64: "+e.toString());
			throw e;
		}

	}

	/**
	 * Método para pasar a base 64 una parte de un fichero
	 * 
	 * @param baIS
	 *            Flujo de datos a cifrar en base 64
	 * @param baOS
	 *            Base 64 a que se ha pasado el flujo de entrada
	 */
	public void toBase64(ByteArrayInputStream baIS, ByteArrayOutputStream baOS) throws Exception {
		try {
			Base64OutputStream os = new Base64OutputStream(baOS, true, -1, new byte[0]);
			byte[] data = new byte[BUFFER];
			int leidos = 0;
			while ((leidos = baIS.read(data)) != -1) {
				os.write(data, 0, leidos);
			}
			os.flush();

			// Must run before the caller reads baOS, or the final group and padding are missing.
			os.close();
			baOS.close();
			baIS.close();
		} catch (Exception ex) {
			GestorLogs.error(this, "toBase64", "Al pasar a base 64. ByteArray: "+ex.toString());
			throw ex;
		}

	}

	/**
	 * Método para pasar una de base 64 a un fichero
	 * 
	 * @param origen
	 *            path del fichero base 64
	 * @param destino
	 *            path del fichero final
	 */
	public void fromBase64(String origen, String destino) throws Exception {
		try {
			File fich = new File(destino);
			File dir = fich.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			fich.createNewFile();

			try (FileInputStream fis = new FileInputStream(origen);
					FileOutputStream fos = new FileOutputStream(destino)) {
				Base64InputStream b64is = new Base64InputStream(fis);
				byte[] data = new byte[BUFFER];
				int leidos = 0;
				while ((leidos = b64is.read(data)) != -1) {
					fos.write(data, 0, leidos);
				}
				fos.flush();
			}
		} catch (Exception e) {
			GestorLogs.error(this, "fromBase64", "Al descodificar base 64: "+e.toString());
			throw e;
		}
	}
	
	/**
	 * Método para pasar una de base 64 a datos
	 * 
	 * @param b64Buffer
	 *            Texto codificado en base 64
	 * @return datos
	 *            Datos decodificados desde base 64
	 */
	public byte[] fromBase64(String b64Buffer) throws Exception {
		try {
			return org.apache.commons.codec.binary.Base64.decodeBase64(b64Buffer);
		} catch (Exception ex) {
			GestorLogs.error(this, "fromBase64", "Al decodificar base 64. String: "+ex.toString());
			throw ex;
		}
		
	}

}
