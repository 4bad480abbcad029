package com.belrara.ediwinws.cfdi.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilidades para escribir en el log los tiempos de ejecucion del servicio
 */
public class LogTimeUtils {

	/**
	 * Obtiene el instante actual
	 * @return Milisegundos desde el 1 de enero de 1970
	 */
	public static long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Obtiene la fecha de un instante
	 * @param time Milisegundos desde el 1 de enero de 1970
	 * @return Fecha con formato yyyy-MM-dd HH:mm:ss.SSS
	 */
	public static String date2String(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	/**
	 * Obtiene la duracion de un intervalo
	 * @param time Duracion en milisegundos
	 * @return Duracion con formato HH:mm:ss.SSS
	 */
	public static String time2String(long time) {
		return String.format("%02d:%02d:%02d.%03d", time / 3600000, (time / 60000) % 60, (time / 1000) % 60, time % 1000);
	}
}
