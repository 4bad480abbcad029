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
 * Clase que recupera los ACKs de los timbres indicados por UUID.
 * 
 */
public class GetCfdiAck extends CfdiProgram {

	/**
	 * Constructor
	 */
	public GetCfdiAck() throws CfdiException {
		// Any CfdiException raised by the parent constructor propagates to main, where client is
		// still null.
		super();
	}
	
	/* ================================================================ */
	/* PROPIEDADES USADAS EN LA CLASE                                   */
	/* ================================================================ */
	
	/** Propiedad uuids. */
	protected final static String PROPERTIES_UUID_LIST = "uuids";
	
	/* ================================================================ */
	/* MEDOTOS DE LA CLASE                                              */
	/* ================================================================ */
	
	/**
	 * Método principal de la clase GetCfdiAck
	 * 
	 * @param args
	 *            Parametros de ejecución del programa
	 */
	public static void main(String[] args) {
		GetCfdiAck client = null;
			
		try {
			// Se crea una instancia del programa GetCfdiAck
			client = new GetCfdiAck();
			
			// Se insertan los parametros de ejecución del programa
			client.addArguments(args);
			
			// La contraseña del servicio no se escribe en el log
			String parametros = client.getProperties().toString();
			String wsPass = client.getProperties().getProperty("wsPass");
			if (wsPass != null && !wsPass.equals("")) {
				// Every occurrence of the password text in the dump is masked, including inside
				// other values. An empty password is skipped, because replacing "" would insert
				// the mask between every character.
				parametros = parametros.replace(wsPass, "********");
			}
			GestorLogs.debug(GetCfdiAck.class, "main", 
					"Parametros: " + parametros);
			
			// Se verifica que las propiedades inroducidas son correctas
			if (client.verifyProperties()) {
				
				// Se validan los datos del programa
				if (client.validaDatos()) {
					// Se recuperan los ACKs de los timbres del servicio
					client.getCfdiAck();
					
					GestorLogs.info(GetCfdiAck.class, "main", "Comprobante timbrado");
					
					// Muestra mensaje de fin de ejecución
					System.out.println("Ejecucion terminada.");
				}
				else {
					GestorLogs.error(GetCfdiAck.class, "main", "Los datos de la aplicacion "
							+ "no han sido validados.");
					
					// Muestra la ayuda del programa
					client.showHelp();
				}
			}
			else {
				GestorLogs.error(GetCfdiAck.class, "main", "Las propiedades de la aplicacion "
						+ "no han sido verificadas.");
				
				// Muestra la ayuda del programa
				client.showHelp();
			}
			
		}
		catch (CfdiException CFDIe) {
			GestorLogs.error(GetCfdiAck.class, "main", CFDIe.getTextCode());
			GestorLogs.error(GetCfdiAck.class, "main", CFDIe.getText());
			
			System.out.println(CFDIe.getTextCode());
			System.out.println(CFDIe.getText());
			
			// Si se lanza una excepción de tipo error se muestra la ayuda de la aplicación
			if (CFDIe.getCod() <= CfdiException.ERROR_PARAMETROS) {
				// The client is null when construction failed, so there is no instance to show
				// help from.
				if (client != null) {
					System.out.println();
					client.showHelp();
				}
				else {
					GestorLogs.error(GetCfdiAck.class, "main", 
							"Error al ejecutar la aplicación: " + CFDIe.getMessage());
					System.out.println("Se ha producido un error al ejecutar la "
							+ "aplicacion: " + CFDIe.getMessage());
				}
				
			}
		}
		
		GestorLogs.debug(GetCfdiAck.class, "main", "end");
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
		CmdLineParser.Option dirOut = parser.addStringOption('o', "outputDir");
		CmdLineParser.Option wsUrl = parser.addStringOption('w', "wsUrl");
	    CmdLineParser.Option help = parser.addBooleanOption('h', "help");
	    CmdLineParser.Option logTime = parser.addStringOption('l', "logTime");
	    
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
		String dirOutValue = (String) parser.getOptionValue(dirOut);
		String wsUrlValue = (String) parser.getOptionValue(wsUrl);
		Boolean helpValue = (Boolean) parser.getOptionValue(help);
		Boolean logTimeValue = getBooleanOption(parser, logTime);
		
		insertaValorProperties("wsUser", userValue);
		insertaValorProperties("wsPass", passValue);
		insertaValorProperties("outputDir", dirOutValue);
		insertaValorProperties("wsUrl", wsUrlValue);
		insertaValorProperties("help", helpValue);
		insertaValorProperties("logTime", logTimeValue);

		// Se recupera el resto de parametros, que indican los UUIDs
		String[] otherArgs = parser.getRemainingArgs();
		String argumentsUuids = "";
		// Remaining arguments are joined with commas, and empty ones are dropped. For example,
		// ["a", "", "b"] becomes "a,b," and then "a,b".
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
		
		// logTime always ends up holding a value, "false" when the option was not given.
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
		// Comprueban que existen los listados de uuids
		if (ok) {
			// A missing UUID list throws instead of returning false. False is returned only when
			// the general checks fail.
			ok = verifyProperty(PROPERTIES_UUID_LIST);
			if (!ok) {
				throw new CfdiException(CfdiException.ERROR_PARAMETROS, 
						"Falta por insertar el listado de UUIDs de los "
						+ "que se quiere obtener los ACKs.");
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
		
		buffer.append("GetCfdiAck: Recupera los ACKs de los comprobantes timbrados del "
				+ "servicio CFDi de Belrara.\n");
		buffer.append("Recupera los ACKs de los comprobantes fiscales digitales indicados "
				+ "a través de sus UUIDs.");
		buffer.append("\n");
		buffer.append("Modo de empleo: GetCfdiAck ");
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
		buffer.append(": Directorio de salida para generar los ACKs de los timbres "
				+ "que devuelva la respuesta de la peticion.\n");
		buffer.append("-").append('h');
		buffer.append(", --").append("help");
		buffer.append(": Muestra la ayuda.\n");
		buffer.append("-").append('l');
		buffer.append(", --").append("logTime");
		buffer.append(": Muestra en el fichero de log los tiempos de ejecución "
				+ "del servicio.\n");
		buffer.append("\n");
		buffer.append("Datos:\n");
		buffer.append(PROPERTIES_UUID_LIST).append(": Listado de UUIDs de los comprobantes timbrados ");
		buffer.append("que se quieren recuperar sus ACKs. Tienen que estar ");
		buffer.append("separados por comas o espacios en blanco.\n");
		buffer.append("\n");
		
		String help = buffer.toString();
		System.out.println(help);
	}

	/**
	 * Método que obtiene los ACKs de los UUIDs indicados en la propiedad y
	 * los guarda como archivos en el directorio de salida.
	 * 
	 * @throws CfdiException
	 */
	protected void getCfdiAck() throws CfdiException {
		// Inicializacion de los tiempos para la captura del tiempo de ejecución de la petición
		boolean logTime = isLogTimeEnabled();
		long tInicioLog = 0;
		long tFinLog = 0;
		long tEjecucion = 0;
		
		GestorLogs.debug(this, "Get Cfdi Ack", "start");

		// Se recuperan los datos de seguridad
		String user = getProperties().getProperty("wsUser");
		String pass = getProperties().getProperty("wsPass");
		
		// Se recuperan los datos de los UUIDs
		String uuidString = getProperties().getProperty(PROPERTIES_UUID_LIST);
		String[] uuidList = StringUtils.getCadenasComaLista(uuidString);
		ArrayList<String> uuidArrayList = new ArrayList<String>();
		for (int i=0; i<uuidList.length; i++) {
			uuidArrayList.add(uuidList[i]);
		}
		
		// Se obtienen los ACKs de los timbres
		// Si se ha indicado captura el tiempo de ejecución
		if (logTime) {
			tInicioLog = LogTimeUtils.getTime();
			GestorLogs.info(this, "getCfdiAck", 
					"[" 
					+ LogTimeUtils.date2String(tInicioLog) 
					+ "] Inicio petición ws getCfdiAck"
			);
		}
		
		// Se conecta con el servicio
		String wsUrl = getProperties().getProperty("wsUrl");
		CfdiClient wsClient = new CfdiClient(wsUrl);
		
		// Se recuperan los ACKs de los timbres
		byte[] response = null;
		String wsError = "";
		
		try {
			response = wsClient.getCfdiAck(user, pass, uuidList);
		} catch (CfdiException CFDIe) {
			// A service failure is recorded rather than rethrown. It is reported below, and main
			// still prints the end-of-run message.
			wsError = CFDIe.getText();
		}
		
		// Si se ha indicado captura el tiempo de ejecución
		if (logTime) {
			// The end time is taken whether or not the call failed, so the logged duration also
			// covers failed requests.
			tFinLog = LogTimeUtils.getTime();
			GestorLogs.info(this, "getCfdiAck", 
					"[" 
					+ LogTimeUtils.date2String(tFinLog) 
					+ "] Fin petición ws getCfdiAck"
			);
			
			tEjecucion = tFinLog - tInicioLog;
			GestorLogs.info(this, "getCfdiAck", 
					"Tiempo operación: " 
					+ LogTimeUtils.time2String(tEjecucion)
			); 
		}
		
		// Se informa del error o se guardan los ACKs recuperados
		if (!wsError.equals("")) {
			GestorLogs.error(this, "Get Cfdi Ack", 
					"Error al obtener los ACKs de los timbres con UUIDs "
					+ uuidString + ": " + wsError);
			System.out.println("Error al obtener los ACKs de los timbres "
					+ "con UUIDs " + uuidString + ": "
					+ wsError);
		}
		else {		
			// Obtenemos el directorio de guardado de los archivos
			String outDir = getProperties().getProperty("outputDir");
			
			// Recuperamos los ACKs de los comprobantes
			ZipUtils zipUtils = new ZipUtils();
			Hashtable<String,byte[]> unzippedFiles = zipUtils.descomprimeArchivo(response);
			
			// Guardamos cada uno de los ACKs en un fichero.
			// El nombre del archivo que genera será 
			// {outDir}/{nombre archivo}						
			if (unzippedFiles.size() > 0) {
				// Hashtable enumeration order is unspecified, so files are written in no
				// particular order.
				Enumeration<String> fileNames = unzippedFiles.keys();
				while (fileNames.hasMoreElements()) {
					String fileName = fileNames.nextElement();
					byte[] fileContent = unzippedFiles.get(fileName);								
					
					// A forward slash is used on every platform, since java.io.File also accepts
					// it as a separator on Windows. The entry name comes from the response and may
					// contain subpaths, which is why the containment check follows.
					String outFileName = outDir + "/" + fileName;			
					
					// Solo se escriben ficheros dentro del directorio de salida
					if (!estaDentroDirectorio(outDir, outFileName)) {
						GestorLogs.error(this, "Get Cfdi Ack", 
								"Nombre de fichero no valido: " + fileName);
						// A rejected entry is logged and skipped, and the remaining entries are
						// still written.
						continue;
					}
					
					// Se escribe el fichero y se indica por pantalla
					FileUtils.escribirFichero(outFileName, fileContent, 0L);
					GestorLogs.info(this, "Get Cfdi Ack", 
							"Fichero " + outFileName + " creado.");
					System.out.println("Fichero " + outFileName + " creado.");
				}
			}
			zipUtils = null;
		}
		
		GestorLogs.debug(this, "Get Cfdi Ack", "end");
	}
	
	/**
	 * Comprueba que la ruta indicada queda dentro del directorio.
	 */
	private static boolean estaDentroDirectorio(String dir, String ruta) {
		// Both paths are made canonical so that "..", "." and symbolic links are resolved before
		// comparing. For example, "out/../../etc/x" resolves outside "out" and is rejected.
		try {
			String base = new File(dir).getCanonicalPath();
			String destino = new File(ruta).getCanonicalPath();
			// The trailing separator stops a sibling with the same prefix from passing. Without
			// it, base "/data/out" would accept "/data/out2/a.xml".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			// A target equal to the directory itself is rejected, because it lacks the trailing
			// separator. An empty entry name is an example of this.
			return destino.startsWith(base);
		} catch (IOException e) {
			// If either path cannot be resolved, the entry is treated as outside the directory and
			// skipped.
			return false;
		}
	}
	
}
