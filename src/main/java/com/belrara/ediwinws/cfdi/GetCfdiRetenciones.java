/*
 * Runs a command-line job that configures a GetCfdi client with cfdi type 2 and drives it from the
 * arguments. Calls go in a fixed order: construct, addArguments, verifyProperties, validaDatos,
 * getCfdi. If either check returns false, an error is logged and showHelp prints usage instead of
 * continuing. A CfdiException raised at any step is logged and echoed to the console, and for
 * parameter-level codes the usage text or a generic failure message follows. The overriding
 * showHelp supplies the Spanish usage text for this variant.
 */
package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;

import java.util.Properties;

/**
 * Subclass of GetCfdi that fixes the cfdi type in its constructor and adds its own entry point and
 * help text; GetTimbreCfdiRetenciones builds on it.
 */
public class GetCfdiRetenciones extends GetCfdi {
		

	/**
	 * Passes 2 to the inherited setCfdiType, so every instance starts with that type before any
	 * argument is read. A CfdiException thrown here reaches main before client is assigned.
	 */
	public GetCfdiRetenciones() throws CfdiException {
		setCfdiType(2);
	}
	
	
	/**
	 * The checks are nested, so validaDatos runs only after verifyProperties returns true. getCfdi
	 * runs only when both pass, and "Ejecucion terminada." prints only if getCfdi returns without
	 * throwing.
	 */
	public static void main(String[] args) {

		// Starts as null so the catch block can tell whether construction failed (still null) or a
		// later step threw (instance available for showHelp).
		GetCfdiRetenciones client = null;

		try {

			client = new GetCfdiRetenciones();
			client.addArguments(args);

			// Must come after addArguments so that the logged properties include the command-line
			// values.
			// La contraseña no se incluye en el log
			Properties logProperties=(Properties)client.getProperties().clone();
			// Properties.clone copies the table, so removing the key here leaves the client's own
			// "wsPass" entry untouched for the web-service call.
			logProperties.remove("wsPass");
			GestorLogs.debug(GetCfdiRetenciones.class, "main", "Parametros: "+logProperties.toString());
			
			if(client.verifyProperties()){
				
				if(client.validaDatos()){

					client.getCfdi();
					GestorLogs.info(GetCfdiRetenciones.class,"main","Comprobante timbrado");
					System.out.println("Ejecucion terminada.");	
				}
				else{
					GestorLogs.error(GetCfdiRetenciones.class,"main","Los datos de la aplicacion no han sido validados.");
					client.showHelp();
				} 
			}
			else{
				GestorLogs.error(GetCfdiRetenciones.class,"main","Las propiedades de la aplicacion no han sido verificadas.");
				client.showHelp();
			}
		} catch (CfdiException CFDIe) {

			GestorLogs.error(GetCfdiRetenciones.class,"main",CFDIe.getTextCode());
			GestorLogs.error(GetCfdiRetenciones.class,"main",CFDIe.getText());
			
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());
			
			// Only codes at or below ERROR_PARAMETROS get further console output. For a higher
			// code, the user sees just the text code and message printed above.
			if(CFDIe.getCod() <= CfdiException.ERROR_PARAMETROS){
				
				// client is non-null whenever the exception came from addArguments or a later
				// call, since assignment finished. In that case the usage text is shown rather
				// than the raw message.
				if( client !=null ){
					System.out.println();
					client.showHelp();
				}
				else{
					GestorLogs.error(GetCfdiRetenciones.class,"main","Error al ejecutar la aplicación: "+CFDIe.getMessage());
					System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage());
				}
			}
		}
		// Reached after normal completion and after a caught CfdiException; any other exception
		// type skips this line.
		GestorLogs.debug(GetCfdiRetenciones.class, "main", "end");
	}

	/**
	 * Assembles the whole text in one buffer and prints it once. The trailing "\n" plus println
	 * leaves a blank line after the data section. The listed option letters are display text only
	 * and do not drive argument parsing here.
	 */
	@Override
	public void showHelp() {

		String help;
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("GetCfdiRetenciones: Timbra el comprobante fiscal digital de retenciones electrónicas en el servicio CFDi de Belrara.\n");
		buffer.append("Genera el comprobante de retenciones electrónicas timbrado de los comprobantes fiscales digitales de los comprobantes de retenciones electrónicas ya firmados.");
		buffer.append("\n");
		buffer.append("Modo de empleo: GetCfdiRetenciones ");
		buffer.append("[{-").append('w').append(", --").append("wsUrl").append("} url] ");
		buffer.append("[{-").append('u').append(", --").append("wsUser").append("} usuario] ");
		buffer.append("[{-").append('p').append(", --").append("wsPass").append("} password ] ");
		buffer.append("[{-").append('h').append(", --").append("help").append("}] ");
		buffer.append("[{-").append('i').append(", --").append("inputDir").append("} inDir] ");
		buffer.append("[{-").append('o').append(", --").append("outputDir").append("} outDir] ");
		buffer.append("[{-").append('t').append(", --").append("test").append("} test] ");
		buffer.append("[{-").append('d').append(", --").append("deleteInputFiles").append("} deleteInputFiles] ");
		buffer.append("[{-").append('l').append(", --").append("logTime").append("} logTime] ");
		buffer.append("ficheroComprobante\n");
		buffer.append("\n");
		buffer.append("Parametros:\n");
		buffer.append("-").append('w').append(", --").append("wsUrl").append(": Url de acceso al servicio.\n");
		buffer.append("-").append('u').append(", --").append("wsUser").append(": Nombre de usuario\n");
		buffer.append("-").append('p').append(", --").append("wsPass").append(": Password\n");
		buffer.append("-").append('i').append(", --").append("inputDir").append(": Directorio donde se encuentran los comprobantes de retenciones electrónicas.\n");
		buffer.append("-").append('o').append(", --").append("outputDir").append(": Directorio de salida para los comprobantes de retenciones electrónicas timbrados.\n");
		buffer.append("-").append('h').append(", --").append("help").append(": Muestra la ayuda.\n");
		buffer.append("-").append('t').append(", --").append("test").append(": Ejecuta el webservice en modo TEST.\n");
		buffer.append("-").append('d').append(", --").append("deleteInputFiles").append(": Elimina los comprobantes de retenciones electrónicas firmados de la carpeta de entrada después de timbrarlos.\n");
		buffer.append("-").append('l').append(", --").append("logTime").append(": Muestra en el fichero de log los tiempos de ejecución del servicio.\n");
		buffer.append("\n");
		buffer.append("Datos:\n");
		buffer.append("ficheroComprobante: Nombre del fichero o mascara que contiene los ficheros que forman los comprobantes de retenciones electrónicas a timbrar. Puede contener la ruta completa junto con el nombre del fichero. En este caso, el directorio de entrada no se tiene en cuenta.\n");
		buffer.append("\n");
		
		help = buffer.toString();

		System.out.println(help);
	}

}
