package com.belrara.ediwinws.cfdi.utils;

import org.apache.log4j.Logger;

/**
 * Escritura de los mensajes de log de la aplicacion a traves de log4j<br/>
 * El origen puede ser una clase o una instancia: el mensaje se escribe en el logger de su clase.
 */
public class GestorLogs {

	/**
	 * Escribe un mensaje de depuracion
	 * @param origen Clase o instancia que escribe el mensaje
	 * @param metodo Metodo u operacion que escribe el mensaje
	 * @param texto Texto del mensaje
	 */
	public static void debug(Object origen, String metodo, String texto) {
		getLogger(origen).debug(getMensaje(metodo, texto));
	}

	/**
	 * Escribe un mensaje informativo
	 * @param origen Clase o instancia que escribe el mensaje
	 * @param metodo Metodo u operacion que escribe el mensaje
	 * @param texto Texto del mensaje
	 */
	public static void info(Object origen, String metodo, String texto) {
		getLogger(origen).info(getMensaje(metodo, texto));
	}

	/**
	 * Escribe un mensaje de error
	 * @param origen Clase o instancia que escribe el mensaje
	 * @param metodo Metodo u operacion que escribe el mensaje
	 * @param texto Texto del mensaje
	 */
	public static void error(Object origen, String metodo, String texto) {
		getLogger(origen).error(getMensaje(metodo, texto));
	}

	private static Logger getLogger(Object origen) {
		Class<?> clase = (origen instanceof Class) ? (Class<?>) origen : origen.getClass();
		return Logger.getLogger(clase);
	}

	private static String getMensaje(String metodo, String texto) {
		return "[" + metodo + "] " + texto;
	}
}
