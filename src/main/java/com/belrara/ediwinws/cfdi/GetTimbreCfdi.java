/*
 * Variant of the GetCfdi tool that asks the service for the stamp instead of the stamped voucher.
 * Its constructor turns the inherited timbre flag on, and from then on argument parsing,
 * validation and the per-file loop in getCfdi are reused unchanged. main follows the same order of
 * calls as GetCfdi.main, and its log entries use GetCfdi.class as the source. showHelp is
 * overridden only to change the description and usage text.
 */
package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;

import java.util.Properties;

/**
 * Clase principal para la ejecución . 
 */
public class GetTimbreCfdi extends GetCfdi {
	public GetTimbreCfdi() throws CfdiException {
		super();
		// Setting the flag here, before main calls getCfdi, makes every request go to
		// getTimbreCfdi or getTimbreCfdiTest.
		setTimbre(true);
	}

	
	/**
	 * Permite ejecutar desde la línea de comandos el método getCfdi() obteniendo el timbre.
	 * @param args Argumentos de la ejecución. 
	 */
	public static void main (String[] args) {
		GetTimbreCfdi client=null;
		try{
			client=new GetTimbreCfdi();
			client.addArguments(args);
			// La contraseña no se incluye en el log
			Properties logProperties=(Properties)client.getProperties().clone();
			logProperties.remove("wsPass");
			GestorLogs.debug(GetCfdi.class,"main","Parámetros: "+logProperties.toString());
			if (client.verifyProperties()){
				if (client.validaDatos()){
					client.getCfdi();
					GestorLogs.info(GetCfdi.class,"main","Comprobante timbrado");
					System.out.println("Ejecucion terminada.");
				}else{
					GestorLogs.error(GetCfdi.class,"main","Los datos de la aplicacion no han sido validados.");
					client.showHelp();
				}
			}else{
				GestorLogs.error(GetCfdi.class,"main","Las propiedades de la aplicacion no han sido verificadas.");
				client.showHelp();
			}
		}catch (CfdiException CFDIe){
			GestorLogs.error(GetCfdi.class,"main",CFDIe.getTextCode());
			GestorLogs.error(GetCfdi.class,"main",CFDIe.getText());
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());
			// Usage-class errors show help when the client exists. Unlike GetCfdi.main, no blank
			// line is printed before the help text.
			if (CFDIe.getCod()<=CfdiException.ERROR_PARAMETROS){
				if (client!=null){
					client.showHelp();
				}else{
					GestorLogs.error(GetCfdi.class,"main","Error al ejecutar la aplicacion: "+CFDIe.getMessage());
					System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage());
				}
			}
		}		

		GestorLogs.debug(GetCfdi.class,"main","end");
	}

	
	@Override
	public void showHelp(){
		StringBuffer buffer=new StringBuffer();
		// Options and defaults are the same as in GetCfdi. Only the tool name and the description
		// of what it produces differ.
		buffer.append("GetTimbreCfdi: Obtiene el timbre del comprobante fiscal digital en el servicio CFDi de Belrara.\n");
		buffer.append("Genera el timbre de los comprobantes fiscales digitales de los comprobantes ya firmados.");
		buffer.append("\n");
		buffer.append("Modo de empleo: GetTimbreCfdi ");
		buffer.append("[{-w, --wsUrl} url] ");
		buffer.append("[{-u, --wsUser} usuario] ");
		buffer.append("[{-p, --wsPass} password ] ");
		buffer.append("[{-h, --help}] ");
		buffer.append("[{-i, --inputDir} inDir] ");
		buffer.append("[{-o, --outputDir} outDir] ");
		buffer.append("[{-"+PROPERTIES_SHORT_TEST+", --"+PROPERTIES_TEST+"} test] ");
		buffer.append("ficheroComprobante\n");
		buffer.append("\n");
		buffer.append("Parametros:\n");
		buffer.append("-w, --wsUrl: Url de acceso al servicio.\n");
		buffer.append("-u, --wsUser: Nombre de usuario\n");
		buffer.append("-p, --wsPass: Password\n");
		buffer.append("-i, --inputDir: Directorio donde se encuentran los comprobantes.\n");
		buffer.append("-o, --outputDir: Directorio de salida para los comprobantes timbrados.\n");
		buffer.append("-h, --help: Muestra la ayuda.\n");
		buffer.append("-t, --"+PROPERTIES_TEST+": Ejecuta el webservice en modo TEST.\n");
		buffer.append("\n");
		buffer.append("Datos:\n");
		buffer.append("ficheroComprobante: Nombre del fichero o mascara que contiene los ficheros que forman los comprobantes a timbrar. Puede contener la ruta completa junto con el nombre del fichero. En este caso, el directorio de entrada no se tiene en cuenta.\n");
		buffer.append("\n");
		String help=buffer.toString();
		System.out.println(help);
	}

}
