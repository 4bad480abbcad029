/*
 * Command-line entry point that cancels withholding ("retenciones") receipts, given by their
 * UUIDs, through the CFDi web service. main builds the client, loads the arguments into its
 * properties and logs them with both passwords removed. It then verifies the properties, validates
 * the data and cancels, in that order, and each step runs only if the one before it succeeded. Any
 * CfdiException is printed to the log and the console, and codes up to ERROR_PARAMETROS also print
 * the help text. All cancellation logic is inherited from CancelCfdi; this class only fixes the
 * receipt type and supplies its own help text.
 */
package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;

import java.util.Properties;

public class CancelCfdiRetenciones extends CancelCfdi {
	
	/**
	 * Builds the inherited program state and then sets receipt type 2, which marks this client as
	 * handling withholdings rather than invoices.
	 */
	public CancelCfdiRetenciones() throws CfdiException {
		super();
		// Tipo de comprobante: retenciones
		setCfdiType(2);
	}
	
	/**
	 * Metodo con el que se inicia la aplicacion
	 * @param args Parametros
	 */
	public static void main(String[] args) {
		// Starts as null so the catch block can tell a constructor failure (client still null)
		// from a later failure.
		CancelCfdiRetenciones client = null;
		try {
			client = new CancelCfdiRetenciones();
			// Must run before getProperties() is cloned, so the logged parameters include what was
			// passed on the command line.
			client.addArguments(args);
			
			// Las contrasenas no se escriben en el log
			Properties parametros=(Properties)client.getProperties().clone();
			// The logged copy is a clone, so removing the passwords here leaves the live
			// properties used for the service call and certificate untouched.
			parametros.remove(PROPERTIES_WS_PASS);
			parametros.remove(PROPERTIES_PFX_PASSWORD);
			GestorLogs.debug(CancelCfdiRetenciones.class, "main", "Parametros: "+parametros.toString());
			
			// Verificar las propiedades insertadas en la llamada o leidas del fichero de conf.
			if (client.verifyProperties()) {
				
				// Data validation runs only after the properties passed verification, and
				// cancellation runs only if validation returns true.
				if (client.validaDatos()) {
					client.cancelCfdi();
					
					GestorLogs.info(CancelCfdiRetenciones.class, "main", "Comprobantes cancelados.");
					System.out.println("Ejecucion terminada.");
				}
				else {
					GestorLogs.error(CancelCfdiRetenciones.class, "main", "Los datos de la aplicacion no han sido validados.");
					client.showHelp();
				}
			}
			else {
				GestorLogs.error(CancelCfdiRetenciones.class, "main", "Las propiedades de la aplicacion no han sido verificadas.");
				client.showHelp();
			}
		}
		catch(CfdiException CFDIe) {
			// Both the code text and the message go to the log and to the console, so the user
			// sees the failure without opening the log.
			GestorLogs.error(CancelCfdiRetenciones.class, "main", CFDIe.getTextCode());
			GestorLogs.error(CancelCfdiRetenciones.class, "main", CFDIe.getText());
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());
			
			// Only codes at or below ERROR_PARAMETROS lead to the help text; for higher codes only
			// the two messages printed above are shown.
			if (CFDIe.getCod() <=CfdiException.ERROR_PARAMETROS) {
				if (client!=null) {
					System.out.println();
					client.showHelp();
				}
				else {
					// Reached when the constructor itself threw, so there is no instance to call
					// showHelp on.
					GestorLogs.error(CancelCfdiRetenciones.class, "main", "Error al ejecutar la aplicaci\u00f3n: "+CFDIe.getMessage());					
					System.out.println("Se ha producido un error al ejecutar la aplicacion: "+CFDIe.getMessage());
				}
			}
		}
		
		// Logged on every path, including after a caught exception.
		GestorLogs.debug(CancelCfdiRetenciones.class, "main","end");
	}
	
	@Override
	public void showHelp() {
		// Builds the whole usage text in one buffer and prints it in a single println.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("CancelCfdiRetenciones: ");
		buffer.append("Cancela los comprobante fiscales digitales de retenciones en el servicio CFDi de Belrara."); buffer.append("\n");
		buffer.append("Cancela los comprobantes fiscales digitales de retenciones indicados a trav\u00e9s de sus UUIDs.");buffer.append("\n");
		buffer.append("Modo de empleo: ");

		buffer.append("CancelCfdiRetenciones ");
		buffer.append("[{-").append('w').append(", --").append("wsUrl").append("} url] ");
		buffer.append("[{-").append('u').append(", --").append("wsUser").append("} usuario] ");
		buffer.append("[{-").append('p').append(", --").append("wsPass").append("} password ] ");
		buffer.append("[{-").append('h').append(", --").append("help").append("}] ");
		buffer.append("[{-").append('i').append(", --").append("inputDir").append("} inDir] ");
		buffer.append("[{-").append('o').append(", --").append("outputDir").append("} outDir] ");
		buffer.append("[{-").append('l').append(", --").append("logTime").append("} logTime] ");
		// These three options have only a long form, so they are written with "--" alone.
		buffer.append("[--").append("rfc").append(" rfc] ");
		buffer.append("[--").append("filePfx").append(" pfx] ");
		buffer.append("[--").append("pfxPass").append(" pfxPassword] ");
		// The trailing UUIDs are positional arguments, not options, and go after all the flags.
		buffer.append("uuids");buffer.append("\n");
		buffer.append("");buffer.append("\n");

		buffer.append("Parametros:");buffer.append("\n");

		buffer.append("-").append('w').append(", --").append("wsUrl").append(": Url de acceso al servicio.").append("\n");
		buffer.append("-").append('u').append(", --").append("wsUser").append(": Nombre de usuario").append("\n");
		buffer.append("-").append('p').append(", --").append("wsPass").append(": Password").append("\n");
		buffer.append("-").append('i').append(", --").append("inputDir").append(": Directorio donde se encuentra el certificado para firmar la peticion de cancelacion.").append("\n");
		buffer.append("-").append('o').append(", --").append("outputDir").append(": Directorio de salida para la respuesta de la peticion de cancelacion.").append("\n");
		buffer.append("-").append('h').append(", --").append("help").append(": Muestra la ayuda.").append("\n");
		buffer.append("-").append('l').append(", --").append("logTime").append(": Muestra en el fichero de log los tiempos de ejecuci\u00f3n del servicio.").append("\n");
		buffer.append("--").append("rfc").append(": RFC del emisor del comprobante.").append("\n");
		buffer.append("--").append("filePfx").append(": Certificado (en formato PFX) con el que se va a firmar la petici\u00f3n de cancelaci\u00f3n de los comprobantes de retenciones. Puede contener la ruta completa junto con el nombre del fichero. En este caso, el directorio de entrada no se tiene en cuenta.").append("\n");
		buffer.append("--").append("pfxPass").append(": Password del certificado con el que se va a firmar la petici\u00f3n de cancelaci\u00f3n de los comprobantes de retenciones.").append("\n");
		buffer.append("");buffer.append("\n");

		buffer.append("Datos:"); buffer.append("\n");
		buffer.append("uuids").append(": ");
		buffer.append("Listado de UUIDs que se quieren cancelar. Tienen que estar separados por comas o espacios en blanco.");
		buffer.append("\n");
		buffer.append("");buffer.append("\n");
		
		String help = buffer.toString();
		
		System.out.println(help);
	}
}
