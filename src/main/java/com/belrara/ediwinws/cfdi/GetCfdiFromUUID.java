package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiClient;
import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.FileUtils;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;
import com.belrara.ediwinws.cfdi.utils.LogTimeUtils;
import com.belrara.ediwinws.cfdi.utils.StringUtils;
import com.belrara.ediwinws.cfdi.utils.ZipUtils;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Clase que recupera los comprobantes de los timbres indicados por UUID.
 * 
 */
public class GetCfdiFromUUID extends CfdiProgram {

	/**
	 * Constructor
	 */
	public GetCfdiFromUUID() throws CfdiException {
		super();
	}
	
	/* ================================================================ */
	/* PROPIEDADES USADAS EN LA CLASE                                   */
	/* ================================================================ */
	
	/** Propiedad rfc. */
	protected final static String PROPERTIES_RFC = "rfc";
	
	/** Propiedad uuids. */
	protected final static String PROPERTIES_UUID_LIST = "uuids";
	
	/* ================================================================ */
	/* MEDOTOS DE LA CLASE                                              */
	/* ================================================================ */
	
	/**
	 * Método principal de la clase GetCfdiFromUUID
	 * 
	 * @param args
	 *            Parametros de ejecución del programa
	 */
	public static void main(String[] args) {
		GetCfdiFromUUID client = null;
			
		try {
			// Se crea una instancia del programa GetCfdiFromUUID
			client = new GetCfdiFromUUID();
			
			// Se insertan los parametros de ejecución del programa
			client.addArguments(args);
			
			// La contraseña del servicio no se escribe en el log
			String parametros = client.getProperties().toString();
			String wsPass = client.getProperties().getProperty("wsPass");
			if (wsPass != null && !wsPass.equals("")) {
				// All occurrences of the password are masked in the dump, even inside other
				// values. An empty password is skipped, since replacing "" would put the mask
				// between every character.
				parametros = parametros.replace(wsPass, "********");
			}
			GestorLogs.debug(GetCfdiFromUUID.class, "main", 
					"Parametros: " + parametros);
			
			// Se verifica que las propiedades inroducidas son correctas
			if (client.verifyProperties()) {
				
				// Se validan los datos del programa
				if (client.validaDatos()) {
					// Se recuperan los comprobantes del servicio
					client.getCfdiFromUUID();
					
					GestorLogs.info(GetCfdiFromUUID.class, "main", "Comprobante timbrado");
					
					// Muestra mensaje de fin de ejecución
					System.out.println("Ejecucion terminada.");
				}
				else {
					GestorLogs.error(GetCfdiFromUUID.class, "main", 
							"Los datos de la aplicacion no han sido validados.");
					
					// Muestra la ayuda del programa
					client.showHelp();
				}
			}
			else {
				GestorLogs.error(GetCfdiFromUUID.class, "main", 
						"Las propiedades de la aplicacion no han sido verificadas.");
				
				// Muestra la ayuda del programa
				client.showHelp();
			}
			
		}
		catch (CfdiException CFDIe) {
			GestorLogs.error(GetCfdiFromUUID.class, "main", CFDIe.getTextCode());
			GestorLogs.error(GetCfdiFromUUID.class, "main", CFDIe.getText());
			
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());
			
			// Si se lanza una excepción de tipo error se muestra la ayuda de la aplicación
			if (CFDIe.getCod() <= CfdiException.ERROR_PARAMETROS) {
				// The client is null if the constructor threw, so only the message is shown.
				if (client != null) {
					System.out.println();
					client.showHelp();
				}
				else {
					GestorLogs.error(GetCfdiFromUUID.class, "main", 
							"Error al ejecutar la aplicación: " + CFDIe.getMessage());
					System.out.println("Se ha producido un error al ejecutar la "
							+ "aplicacion: " + CFDIe.getMessage());
				}
				
			}
		}
		GestorLogs.debug(GetCfdiFromUUID.class, "main", "end");
	}

	/**
	 * Método que inicializa las propiedades de la aplicación con sus valores 
	 * por defecto.
	 */
	@Override
	protected void inicializaProperties() {
		GestorLogs.debug(this, "Inicializa Properties", "start");
		
		// Se inicializan las propiedades generales
		super.inicializaProperties();
		
		// Se obtiene el directorio de trabajo del programa
		String rutaAplicacion = FileUtils.preparaRutaDirectorio(System.getProperty("user.dir"));
		
		// Se obtiene el valor de la propiedad directorio de salida
		String outDir = getProperties().getProperty("outputDir");
		
		// Si no viene la propiedad de director de salida se inserta y se
		// le asigna el valor del directorio de trabajo de la aplicación
		if (outDir == null || outDir.equals("")) {
			getProperties().setProperty("outputDir", rutaAplicacion);
		}
		
		GestorLogs.debug(this, "Inicializa Properties", "end");
	}
	
	/**
	 * Método que introduce los argumentos de entrada a la aplicación en las
	 * propiedades de la aplicación. 
	 * 
	 * @param args
	 *            Parametros de ejecución del programa
	 * @throws CfdiException 
	 */
	@Override
	public void addArguments(String[] args) throws CfdiException {
		// Se inicializa el parser con los parametros recibidos al programa
		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option user = parser.addStringOption('u', "wsUser");
		CmdLineParser.Option pass = parser.addStringOption('p', "wsPass");
		CmdLineParser.Option dirIn = parser.addStringOption('i', "inputDir");
		CmdLineParser.Option dirOut = parser.addStringOption('o', "outputDir");
		CmdLineParser.Option wsUrl = parser.addStringOption('w', "wsUrl");
	    CmdLineParser.Option help = parser.addBooleanOption('h', "help");
	    CmdLineParser.Option logTime = parser.addStringOption('l', "logTime");
	    // rfc has no short form and can only be given as "--rfc".
	    CmdLineParser.Option rfc = parser.addStringOption(PROPERTIES_RFC);
	    
	    // Se analizan los parametros recibidos al programa
	    try {
			parser.parse(args);
		} catch (CmdLineParser.OptionException Oe) {
			String texto = "Error al procesar los parametros del cliente: ";
			GestorLogs.error(this, "Add Arguments", texto + Oe.toString());
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, 
					texto + Oe.getMessage());
		}
		
	    // Se insertan los valores de los parametros en las propiedades del objeto
	    String userValue = (String) parser.getOptionValue(user);
	    String passValue = (String) parser.getOptionValue(pass);
	    String dirInValue = (String) parser.getOptionValue(dirIn);
		String dirOutValue = (String) parser.getOptionValue(dirOut);
		String wsUrlValue = (String) parser.getOptionValue(wsUrl);
		Boolean helpValue = (Boolean) parser.getOptionValue(help);
		Boolean logTimeValue = getBooleanOption(parser, logTime);
		String rfcValue = (String) parser.getOptionValue(rfc);
		
		insertaValorProperties("wsUser", userValue);
		insertaValorProperties("wsPass", passValue);
		insertaValorProperties("inputDir", dirInValue);
		insertaValorProperties("outputDir", dirOutValue);
		insertaValorProperties("wsUrl", wsUrlValue);
		insertaValorProperties("help", helpValue);
		insertaValorProperties("logTime", logTimeValue);
		insertaValorProperties(PROPERTIES_RFC, rfcValue);

		// Se recupera el resto de parametros, que indican los UUIDs
		String[] otherArgs = parser.getRemainingArgs();
		String argumentsUuids = "";
		// Non-empty remaining arguments are joined with commas. For example, ["a", "", "b"] gives
		// "a,b" after the trailing comma is removed.
		for (int i=0; i<otherArgs.length; i++) {
			String value = otherArgs[i];
			if (!value.equals("")) {
				argumentsUuids += value + ",";
			}
		}
		// Si se ha copiado alguna cadena se inserta en la propiedad de UUIDs,
		// eliminando la última coma
		if (argumentsUuids.length() > 0) {
			argumentsUuids = argumentsUuids.substring(0, argumentsUuids.length()-1);
			insertaValorProperties(PROPERTIES_UUID_LIST, argumentsUuids);
		}
		
		// logTime is always left with a value, defaulting to "false".
		if (!verifyProperty("logTime")) {	
			getProperties().setProperty("logTime", "false");
		}
	}
	
	/**
	 * Método que verifica si las propiedades de la aplicación están correctas
	 * 
	 * @return true si las propiedades están correctas, false en otro caso
	 * @throws CfdiException 
	 */
	@Override
	protected boolean verifyProperties() throws CfdiException {
		// Se verifican las propiedades generales
		boolean ok = super.verifyProperties();
		
		// Se verifican las propiedades del objeto
		// Comprueban que existen el rfc y el listado de uuids
		if (ok) {
			// The RFC is checked before the UUID list. When both are missing, only the RFC message
			// is reported.
			ok = verifyProperty(PROPERTIES_RFC);
			if (!ok) {
				throw new CfdiException(CfdiException.ERROR_PARAMETROS, 
						"Falta por insertar el rfc del emisor del "
						+ "comprobante.");
			}
			
			ok = verifyProperty(PROPERTIES_UUID_LIST);
			if (!ok) {
				throw new CfdiException(CfdiException.ERROR_PARAMETROS, 
						"Falta por insertar el listado de UUIDs de los "
						+ "que se quiere obtener los comprobantes.");
			}
		}
		
		return ok;
	}

	/**
	 * Método que muestra la ayuda de la aplicación
	 */
	@Override
	public void showHelp() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("GetCfdiFromUUID: Recupera los comprobantes timbrados del "
				+ "servicio CFDi de Belrara.\n");
		buffer.append("Recupera los comprobantes fiscales digitales indicados "
				+ "a través de sus UUIDs.");
		buffer.append("\n");
		buffer.append("Modo de empleo: GetCfdiFromUUID ");
		buffer.append("[{-").append('w');
		buffer.append(", --").append("wsUrl");
		buffer.append("} url] ");
		buffer.append("[{-").append('u');
		buffer.append(", --").append("wsUser");
		buffer.append("} usuario] ");
		buffer.append("[{-").append('p');
		buffer.append(", --").append("wsPass");
		buffer.append("} password ] ");
		buffer.append("[{-").append('h');
		buffer.append(", --").append("help");
		buffer.append("}] ");
		buffer.append("[{-").append('o');
		buffer.append(", --").append("outputDir");
		buffer.append("} outDir] ");
		buffer.append("[{-").append('l');
		buffer.append(", --").append("logTime");
		buffer.append("} logTime] ");
		buffer.append("[--").append(PROPERTIES_RFC);
		buffer.append(" rfc] ");
		buffer.append(PROPERTIES_UUID_LIST);
		buffer.append("\n");
		buffer.append("\n");
		buffer.append("Parametros:\n");
		buffer.append("-").append('w');
		buffer.append(", --").append("wsUrl");
		buffer.append(": Url de acceso al servicio.\n");
		buffer.append("-").append('u');
		buffer.append(", --").append("wsUser");
		buffer.append(": Nombre de usuario\n");
		buffer.append("-").append('p');
		buffer.append(", --").append("wsPass");
		buffer.append(": Password\n");
		buffer.append("-").append('o');
		buffer.append(", --").append("outputDir");
		buffer.append(": Directorio de salida para generar los comprobantes "
				+ "que devuelva la respuesta de la peticion.\n");
		buffer.append("-").append('h');
		buffer.append(", --").append("help");
		buffer.append(": Muestra la ayuda.\n");
		buffer.append("-").append('l');
		buffer.append(", --").append("logTime");
		buffer.append(": Muestra en el fichero de log los tiempos de ejecución "
				+ "del servicio.\n");
		buffer.append("--").append(PROPERTIES_RFC);
		buffer.append(": RFC del emisor del comprobante.\n");
		buffer.append("\n");
		buffer.append("Datos:\n");
		buffer.append(PROPERTIES_UUID_LIST).append(": Listado de UUIDs ");
		buffer.append("que se quieren recuperar. Tienen que estar ");
		buffer.append("separados por comas o espacios en blanco.\n");
		buffer.append("\n");
		
		String help = buffer.toString();
		System.out.println(help);
	}

	/**
	 * Método que obtiene los comprobantes de los UUIDs indicados en la 
	 * propiedad y los guarda como archivos en el directorio de salida.
	 * 
	 * @throws CfdiException
	 */
	protected void getCfdiFromUUID() throws CfdiException {
		// Inicializacion de los tiempos para la captura del tiempo de ejecución de la petición
		boolean logTime = isLogTimeEnabled();
		long tInicioLog = 0;
		long tFinLog = 0;
		long tEjecucion = 0;
		
		GestorLogs.debug(this, "Get Cfdi From UUID", "start");

		// Se recuperan los datos de seguridad y el rfc del emisor
		String user = getProperties().getProperty("wsUser");
		String pass = getProperties().getProperty("wsPass");
		String rfc = getProperties().getProperty(PROPERTIES_RFC);
		
		// Se recuperan los datos de los UUIDs
		String uuidString = getProperties().getProperty(PROPERTIES_UUID_LIST);
		String[] uuidList = StringUtils.getCadenasComaLista(uuidString);
		ArrayList<String> uuidArrayList = new ArrayList<String>();
		for (int i=0; i<uuidList.length; i++) {
			uuidArrayList.add(uuidList[i]);
		}
		
		// Se obtienen los comprobantes
		// Si se ha indicado captura el tiempo de ejecución
		if (logTime) {
			tInicioLog = LogTimeUtils.getTime();
			GestorLogs.info(this, "getCfdiFromUUID", 
					"[" 
					+ LogTimeUtils.date2String(tInicioLog) 
					+ "] Inicio petición ws getCfdiFromUUID"
			);
		}
		
		// Se conecta con el servicio
		String wsUrl = getProperties().getProperty("wsUrl");
		CfdiClient wsClient = new CfdiClient(wsUrl);
		
		// Se recuperan los comprobantes
		byte[] response = null;
		String wsError = "";
		
		try {
			response = wsClient.getCfdiFromUUID(user, pass, rfc, uuidList);
		} catch (CfdiException CFDIe) {
			// The service error is kept as text and reported below instead of propagating. The run
			// therefore still ends with "Ejecucion terminada."
			wsError = CFDIe.getText();
		}
		
		// Si se ha indicado captura el tiempo de ejecución
		if (logTime) {
			// The end time is taken even after a failed call, so the duration includes failures.
			tFinLog = LogTimeUtils.getTime();
			GestorLogs.info(this, "getCfdiFromUUID", 
					"[" 
					+ LogTimeUtils.date2String(tFinLog) 
					+ "] Fin petición ws getCfdiFromUUID"
			);
			
			tEjecucion = tFinLog - tInicioLog;
			GestorLogs.info(this, "getCfdiFromUUID", 
					"Tiempo petición: " 
					+ LogTimeUtils.time2String(tEjecucion)
			); 
		}
		
		// Se informa del error o se guardan los comprobantes recuperados
		if (!wsError.equals("")) {
			GestorLogs.error(this, "Get Cfdi From UUID", 
					"Error al obtener los comprobantes del RFC "
							+ rfc + " y UUIDs " 
							+ uuidString + ": " + wsError);
			System.out.println("Error al obtener los comprobantes del RFC "
					+ rfc + " y UUIDs " 
					+ uuidString + ": " + wsError);
		}
		else {		
			// Obtenemos el directorio de guardado de los archivos
			String outDir = getProperties().getProperty("outputDir");
			
			// Recuperamos los comprobantes
			ZipUtils zipUtils = new ZipUtils();
			Hashtable<String,byte[]> unzippedFiles = zipUtils.descomprimeArchivo(response);
			
			// Guardamos cada uno de los comprobantes en un fichero.
			// El nombre del archivo que genera será 
			// {outDir}/{rfc}_{nombre archivo}						
			if (unzippedFiles.size() > 0) {
				// Hashtable key order is unspecified, so the write order of files is not defined.
				Enumeration<String> fileNames = unzippedFiles.keys();
				while (fileNames.hasMoreElements()) {
					String fileName = fileNames.nextElement();
					byte[] fileContent = unzippedFiles.get(fileName);								
					
					// The output name is the issuer RFC, an underscore, then the entry name. For
					// example, rfc "ABC" and entry "x.xml" give "{outDir}/ABC_x.xml".
					String outFileName = outDir + "/" + rfc + "_" 
							+ fileName;			
					
					// Solo se escriben ficheros dentro del directorio de salida
					if (!estaDentroDirectorio(outDir, outFileName)) {
						GestorLogs.error(this, "Get Cfdi From UUID", 
								"Nombre de fichero no valido: " + fileName);
						// A rejected entry is logged and skipped, and the others are still
						// processed.
						continue;
					}
					
					// Se escribe el fichero y se indica por pantalla
					FileUtils.escribirFichero(outFileName, fileContent, 0L);
					GestorLogs.info(this, "Get Cfdi From UUID", 
							"Fichero " + outFileName + " creado.");
					System.out.println("Fichero " + outFileName + " creado.");
				}
			}
			zipUtils = null;
		}
		
		GestorLogs.debug(this, "Get Cfdi From UUID", "end");
	}
	
	/**
	 * Comprueba que la ruta indicada queda dentro del directorio.
	 */
	private static boolean estaDentroDirectorio(String dir, String ruta) {
		try {
			// Canonical paths resolve "..", "." and symbolic links, so the prefix test compares
			// real locations.
			String base = new File(dir).getCanonicalPath();
			String destino = new File(ruta).getCanonicalPath();
			// The separator is appended so that a sibling directory sharing the prefix, such as
			// "/data/out2" against "/data/out", does not pass.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			// A target equal to outDir itself fails, because base ends with a separator.
			return destino.startsWith(base);
		} catch (IOException e) {
			// An unresolvable path counts as outside the directory, so the entry is not written.
			return false;
		}
	}
	
}
