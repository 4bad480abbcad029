package com.belrara.ediwinws.cfdi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase de utilidades de cadenas
 */
public class StringUtils {

	/**
	 * Obtiene las cadenas de una lista separada por comas o espacios en blanco<br/>
	 * Los elementos vacios no se incluyen
	 * @param lista Lista de cadenas
	 * @return Cadenas de la lista
	 */
	public static String[] getCadenasComaLista(String lista) {
		List<String> cadenas = new ArrayList<String>();
		if (lista != null) {
			String[] partes = lista.split("[,\\s]+");
			for (int i = 0; i < partes.length; i++) {
				if (partes[i].length() > 0) {
					cadenas.add(partes[i]);
				}
			}
		}
		return cadenas.toArray(new String[cadenas.size()]);
	}

	/**
	 * Une las cadenas con el separador indicado
	 * @param cadenas Cadenas a unir; null da una cadena vacia
	 * @param separador Separador entre cadenas
	 * @return Cadenas unidas
	 */
	public static String getListaCadenas(String[] cadenas, String separador) {
		StringBuffer buffer = new StringBuffer();
		if (cadenas != null) {
			for (int i = 0; i < cadenas.length; i++) {
				if (i > 0) {
					buffer.append(separador);
				}
				buffer.append(cadenas[i]);
			}
		}
		return buffer.toString();
	}

	/**
	 * Reemplaza todas las apariciones de una cadena por otra
	 * @param texto Texto original
	 * @param origen Cadena a reemplazar
	 * @param destino Cadena que la sustituye
	 * @return Texto con las cadenas reemplazadas
	 */
	public static String reemplazaCadena(String texto, String origen, String destino) {
		return texto.replace(origen, destino);
	}
}
