package com.belrara.ediwinws.cfdi.utils;

import com.belrara.ediwinws.cfdi.client.CfdiException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Clase de utilidades de ficheros y rutas<br/>
 * Las rutas pueden usar "/" o el separador del sistema
 */
public class FileUtils {

	/**
	 * Prepara la ruta de un directorio para anteponerla a un nombre de fichero
	 * @param dir Ruta del directorio
	 * @return Ruta del directorio terminada en separador
	 */
	public static String preparaRutaDirectorio(String dir) {
		if (dir.endsWith("/") || dir.endsWith(File.separator))
			return dir;
		return dir + File.separator;
	}

	/**
	 * Obtiene el directorio de una ruta de fichero
	 * @param path Ruta del fichero
	 * @return Directorio sin separador final, "" si la ruta no tiene directorio
	 */
	public static String getFileDir(String path) {
		int index = getIndiceSeparador(path);
		return (index < 0) ? "" : path.substring(0, index);
	}

	/**
	 * Obtiene el nombre de fichero de una ruta
	 * @param path Ruta del fichero
	 * @return Nombre del fichero sin directorio
	 */
	public static String getFileName(String path) {
		return path.substring(getIndiceSeparador(path) + 1);
	}

	/**
	 * Obtiene la extension de una ruta de fichero
	 * @param path Ruta del fichero
	 * @return Extension sin punto, "" si el fichero no tiene extension
	 */
	public static String getFileExtension(String path) {
		String fileName = getFileName(path);
		int index = fileName.lastIndexOf('.');
		return (index < 0) ? "" : fileName.substring(index + 1);
	}

	/**
	 * Cambia la extension de una ruta de fichero
	 * @param path Ruta del fichero
	 * @param ext Nueva extension sin punto; vacia quita la extension
	 * @return Ruta con la nueva extension
	 */
	public static String changeFileExt(String path, String ext) {
		String fileName = getFileName(path);
		int index = fileName.lastIndexOf('.');
		String sinExtension = (index < 0) ? path : path.substring(0, path.length() - fileName.length() + index);
		return ext.equals("") ? sinExtension : sinExtension + "." + ext;
	}

	/**
	 * Obtiene los ficheros de un directorio que cumplen una mascara<br/>
	 * El unico comodin de la mascara es "*"
	 * @param dir Directorio de busqueda
	 * @param mask Mascara de los nombres de fichero
	 * @param recursive Indica si se busca tambien en los subdirectorios
	 * @return Rutas de los ficheros relativas al directorio, ordenadas; null si el directorio no existe
	 */
	public static String[] getFiles(String dir, String mask, boolean recursive) {
		File fDir = new File(dir);
		if (!fDir.isDirectory())
			return null;
		String[] partes = mask.split("\\*", -1);
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < partes.length; i++) {
			if (i > 0)
				regex.append(".*");
			regex.append(Pattern.quote(partes[i]));
		}
		List<String> files = new ArrayList<String>();
		buscaFicheros(fDir, "", Pattern.compile(regex.toString()), recursive, files);
		String[] result = files.toArray(new String[files.size()]);
		Arrays.sort(result);
		return result;
	}

	private static void buscaFicheros(File dir, String prefijo, Pattern mask, boolean recursive, List<String> files) {
		File[] hijos = dir.listFiles();
		if (hijos == null)
			return;
		for (int i = 0; i < hijos.length; i++) {
			if (hijos[i].isFile() && mask.matcher(hijos[i].getName()).matches())
				files.add(prefijo + hijos[i].getName());
			else if (recursive && hijos[i].isDirectory())
				buscaFicheros(hijos[i], prefijo + hijos[i].getName() + "/", mask, recursive, files);
		}
	}

	/**
	 * Lee el contenido de un fichero
	 * @param path Ruta del fichero
	 * @return Contenido del fichero, null si no se puede leer
	 */
	public static byte[] lecturaFicheroBinario(String path) {
		return lecturaFicheroBinario(new File(path));
	}

	/**
	 * Lee el contenido de un fichero
	 * @param file Fichero
	 * @return Contenido del fichero, null si no se puede leer
	 */
	public static byte[] lecturaFicheroBinario(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		}
		catch (IOException IOe) {
			GestorLogs.error(FileUtils.class, "Lectura Fichero Binario", "No se puede leer el fichero "+file.getPath()+": "+IOe.toString());
			return null;
		}
	}

	/**
	 * Escribe los datos en un fichero a partir de una posicion<br/>
	 * El fichero termina con los datos escritos; crea los directorios que falten
	 * @param path Ruta del fichero
	 * @param datos Datos a escribir
	 * @param posicion Posicion del fichero donde se escriben los datos
	 * @exception CfdiException si no se puede escribir el fichero
	 */
	public static void escribirFichero(String path, byte[] datos, long posicion) throws CfdiException {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (!parent.exists())
			parent.mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(posicion);
			raf.seek(posicion);
			raf.write(datos);
		}
		catch (IOException IOe) {
			GestorLogs.error(FileUtils.class, "Escribir Fichero", "No se puede escribir el fichero "+path+": "+IOe.toString());
			throw new CfdiException(CfdiException.ERROR_PROCESO, "No se puede escribir el fichero "+path+".");
		}
	}

	private static int getIndiceSeparador(String path) {
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
	}
}
