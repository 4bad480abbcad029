package com.belrara.ediwinws.cfdi;

import com.belrara.ediwinws.cfdi.client.CfdiException;
import com.belrara.ediwinws.cfdi.utils.FileUtils;
import com.belrara.ediwinws.cfdi.utils.GestorLogs;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * Clase abstracta reprensentando una aplicacion<br/>
 * <p>
 * Operaciones generales:
 * <li>Carga de las propiedades de log y de la aplicacion
 * <li>Acceso a las propieas
 * <li>Carga de los argumentos de la aplicacion en las propiedades
 * <li>Verificacion de las propiedades
 * <li>Validcacion de los datos introducidos
 * <li>Manejo de ficheros
 * </p>
 */
abstract class CfdiProgram {
	protected final String LOG_PROPERTIES_FILE="cfdiLog4j.properties";
	protected final static String CLIENT_PROPERTIES_FILE = "cfdiClient.properties";
	
	protected final static String PROPERTIES_WS_USER = "wsUser";
	protected final static String PROPERTIES_WS_PASS = "wsPass";
	protected final static String PROPERTIES_WS_URL = "wsUrl";
	protected final static String PROPERTIES_DIR_IN = "inputDir";
	protected final static String PROPERTIES_DIR_OUT = "outputDir";
	protected final static String PROPERTIES_HELP = "help";
	
	protected final static char PROPERTIES_SHORT_WS_USER = 'u';
	protected final static char PROPERTIES_SHORT_WS_PASS = 'p';
	protected final static char PROPERTIES_SHORT_WS_URL = 'w';
	protected final static char PROPERTIES_SHORT_DIR_IN = 'i';
	protected final static char PROPERTIES_SHORT_DIR_OUT = 'o';
	protected final static char PROPERTIES_SHORT_HELP = 'h';

	private Properties properties;
	
	/** Tipo de comprobante: 1 facturas, 2 retenciones. */
	private int cfdiType = 1;
	
	
	
	/**
	 * Order matters. The logger comes first so the next steps can log, and defaults are applied
	 * after cfdiClient.properties is read because they fill only empty values.
	 * inicializaProperties is overridable and runs from this constructor, before any subclass
	 * instance field is initialised.
	 */
	public CfdiProgram() throws CfdiException {
   		initializeLogger();
    	loadProperties();
    	inicializaProperties();
	}

	
	

	protected Properties getProperties() {
		return properties;
	}

	protected int getCfdiType() {
		return cfdiType;
	}

	protected void setCfdiType(int cfdiType) {
		this.cfdiType = cfdiType;
	}

	/**
	 * Indica si se escriben en el log los tiempos de ejecucion del servicio
	 * @return true si la propiedad logTime vale true
	 */
	protected boolean isLogTimeEnabled() {
		return Boolean.parseBoolean(getProperties().getProperty("logTime"));
	}

	
	
	
    
	/**
     * Obtencion de las propiedades de log<br/>
     * @exception CfdiException
     */
	private void initializeLogger() throws CfdiException {
		// Cargamos las properties del log
        Properties logProperties = new Properties();
		InputStream is = null;
    	try {
    		is = getClass().getClassLoader().getResourceAsStream(LOG_PROPERTIES_FILE);
    		logProperties.load(is);
    		PropertyConfigurator.configure(logProperties);
			GestorLogs.info(this, "Initialize Logger", "Logging inicializado: "+LOG_PROPERTIES_FILE+".");
    	}
    	catch (IOException IOe) {
    		throw new CfdiException(CfdiException.ERROR_LOG4J, "initializeLogger: Error al cargar el fichero del log de la aplicacion: "+LOG_PROPERTIES_FILE+".");
    	}
    	catch (Exception e) {
    		throw new CfdiException(CfdiException.ERROR_LOG4J, "initializeLogger: Error al inicializar el log de la aplicacion: "+LOG_PROPERTIES_FILE+".");
		}
		finally {
			if (is != null) try { is.close(); } catch (IOException IOe) { }
		}
	}
    
    
	/**
     * Obtencion de las propiedades de la aplicacion<br/>
     * @exception CfdiException
     */
	private void loadProperties() throws CfdiException {
		GestorLogs.debug(this, "loadProperties", "start");

		String errorText="";
		// Cargamos las properties
		properties = new Properties();
		InputStream fis = null;
		try {
			// The same applies here: a missing resource gives a null stream, and load(null) throws
			// NullPointerException, which ends as code 2.
			fis = getClass().getClassLoader().getResourceAsStream(CLIENT_PROPERTIES_FILE);
			this.getProperties().load(fis);
		}
		catch (FileNotFoundException FNFe) {
			errorText="Fichero de propiedades no encontrado "+CLIENT_PROPERTIES_FILE+".";
    		GestorLogs.error(this, "Load Properties", errorText + " " + FNFe.toString());
			throw new CfdiException(CfdiException.ERROR_PROPERTIES, errorText);
    	}
		catch (IOException IOe) {
			errorText="No se puede leer el fichero de propiedades "+CLIENT_PROPERTIES_FILE+".";
    		GestorLogs.error(this, "Load Properties", errorText + " " + IOe.toString());
			throw new CfdiException(CfdiException.ERROR_PROPERTIES, errorText);
    	}
    	catch (Exception e) {
			errorText="Error al leer el fichero de propiedades "+CLIENT_PROPERTIES_FILE+".";
    		GestorLogs.error(this, "Load Properties", errorText + " " + e.toString());
			throw new CfdiException(CfdiException.ERROR_PROPERTIES, errorText);
		}
		finally {
			if (fis != null) try { fis.close(); } catch (IOException IOe) { }
		}

		GestorLogs.debug(this, "Load Properties", "end");
	}
    
    
    /**
     * Asigna las propiedades por defecto<br/>
     * Si las propiedades por defecto no existen las crea
     */
	protected void inicializaProperties() {
		GestorLogs.debug(this, "Inicializa Properties", "start");
		//Inicializa el directorio de entrada si no tiene valor
	    String rutaAplicacion = FileUtils.preparaRutaDirectorio(System.getProperty("user.dir"));
		String inDir = getProperties().getProperty(PROPERTIES_DIR_IN);
		if (inDir == null || inDir.equals("")) {
			getProperties().setProperty(PROPERTIES_DIR_IN, rutaAplicacion);
		}

		GestorLogs.debug(this, "Inicializa Properties", "end");
	}

	
	/**
     * Asigna los distintos parametros de entrada<br/>
     * @param args argumentos introducidos en consola
     * @exception CfdiException con la descripcion del error
     */
	abstract void addArguments(String[] args) throws CfdiException;

	
	
	/**
     * Inserta el valor pasado como parametro en las propiedades con la clave asociada<br/>
     * Si el valor es no null inserta el valor en las propiedades
     * @param key clave de las propiedades
     * @param value valor a insertar
     */
	protected void insertaValorProperties(String key, String value) {
		// Null means the option was not given, so the value loaded from cfdiClient.properties is
		// kept.
		if(value!=null)
			getProperties().setProperty(key, value);
	}

	
	/**
     * Inserta el valor pasado como parametro en las propiedades con la clave asociada<br/>
     * Si el valor es no null inserta el valor en las propiedades
     * @param key clave de las propiedades
     * @param value valor a insertar
     */
	protected void insertaValorProperties(String key, Boolean value) {
		// A boolean flag is stored as "true" only when given. Absent flags leave the key
		// untouched.
		if (value!=null)
			insertaValorProperties(key, value.toString());
	}

	
	/**
     * Obtiene el valor booleano de una opcion de texto ("true" o "false")<br/>
     * @param parser parser con los argumentos ya procesados
     * @param option opcion de texto
     * @return valor de la opcion, null si la opcion no se ha indicado
     */
	protected Boolean getBooleanOption(CmdLineParser parser, CmdLineParser.Option option) {
		String value = (String)parser.getOptionValue(option);
		return (value == null) ? null : Boolean.valueOf(value);
	}

	
	/**
     * Verifica si una propiedad esta cargada
     * @param key Clave de la propiedad
     * @return true si la propiedad contiene un valor valido, false en otro caso
     */
	protected boolean verifyProperty(String key) {
		// A key holding an empty string counts as missing.
		boolean ok = getProperties().containsKey(key);
    	if (ok) {
    		String value = getProperties().getProperty(key);
    		ok = (value != null && !value.equals(""));
    	}

    	return ok;
	}

	
	/**
     * Verifica que las propiedades minimas esten cargadas
     * @return true si las propiedades estan cargadas
     * @exception CfdiException
     */
    protected boolean verifyProperties() throws CfdiException {
    	// Checks run in this order and stop at the first missing value, all with code 3.
    	if (!verifyProperty(PROPERTIES_WS_USER)){
    		throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar el usuario que accede al servicio.");
		}
    	
    	if (!verifyProperty(PROPERTIES_WS_PASS)){
    		throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar el password del usuario que accede al servicio.");
		}

    	if (!verifyProperty(PROPERTIES_WS_URL)){
    		throw new CfdiException(CfdiException.ERROR_PARAMETROS, "Falta por insertar la url del servicio.");
		}

    	// Only the presence of help is tested, not its value, so even help=false in
    	// cfdiClient.properties makes this return false.
    	boolean ok = !getProperties().containsKey(PROPERTIES_HELP);

    	return ok;
    }

    /**
     * Muestra la ayuda en consola
     */
    public abstract void showHelp() ;

    
	/**
     * Comprueba que los datos introducidos sean los adecuados
     * @return true, si los datos son validos 
     * @exception CfdiException
     */
	protected boolean validaDatos() throws CfdiException { 
    	return true; 
	}
	
	

	

	/**
     * Indica si un nombre de fichero contiene alguna mascara "*"
     * @param fileName Nombre del fichero
     * @return true si el nombre del fichero contiene alguna mascara "*"
     */
	private boolean isMask(String fileName) {
		// Only "*" counts as a mask, and a null name is never a mask.
		boolean b = false;
		
		if (fileName != null) {
			b = (fileName.indexOf("*")>=0);
		}
		
		return b;
	}
	
	
    /**
     * Obtiene la ruta de fichero<br/>
     * Si la ruta actual existe y coincide con lo introducido por pantalla se usa como ruta de fichero<br/>
     * Si no se antepone al nombre de fichero el directorio pasado como parametro<br/>
     * El nombre del fichero en las propiedades no puede tener mascaras<br/>
     * Tambien comprueba que el fichero final exista
     * @param propertyName propiedad con el valor del nombre del fichero
     * @param inDir directorio donde este el fichero por defecto
     * @return Ruta del fichero esperado
     * @exception CfdiException
     * @exception IOException
     */
	protected String getFilePath(String propertyName, String inDir) throws CfdiException, IOException {
		String inFilePath="";

		// Obtener el fichero
		String inFileName = getProperties().getProperty(propertyName);
		
		File fIn = new File(inFileName);
		// Only a name that exists and already equals its canonical path, ignoring case, is used as
		// is. A relative name such as cert.pfx never matches and is looked up as inDir plus
		// cert.pfx, even if it exists in the working directory.
		if (fIn.exists() && fIn.getCanonicalPath().equalsIgnoreCase(inFileName)) { //El nombre coincide con el real 
			inFilePath=fIn.getCanonicalPath();
		}
		else {
			//El nombre no coincide con el real
			if(inDir!=null) {
				inDir = FileUtils.preparaRutaDirectorio(inDir);
				inFilePath=inDir+inFileName;
			}
		}
		// Reached only when the name was not used as is and inDir is null.
		if (inFilePath.equals(""))
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existe el fichero ini.");
		
		// This final existence check covers both branches.
		fIn = new File(inFilePath);
		if (!fIn.exists()) {
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existe el fichero "+inFilePath);
		}
		
		return inFilePath;
	}

	
    /**
     * Obtiene la ruta de fichero<br/>
     * Si la ruta actual existe y coincide con lo introducido por pantalla se usa como ruta de fichero<br/>
     * Si no se antepone al nombre de fichero el directorio pasado como parametro<br/>
     * El nombre del fichero en las propiedades debe existir y pueden tener mascaras<br/>
	 * Si hay mascara el nombre de fichero puede incluir un directorio
     * @param propertyName propiedad con el valor del nombre del fichero
     * @param inDir directorio donde este el fichero por defecto
     * @param recursive Indica si los archivos se buscan de forma recursiva si hay mascara
     * @return Ruta del fichero esperado
     * @exception CfdiException
     * @exception IOException
     */
	protected String getMaskFilePath(String propertyName, String inDir, boolean recursive) throws CfdiException, IOException {
		String inFilePath="";

		// Obtener el fichero
		String inFileName = getProperties().getProperty(propertyName);
		
		File fIn = new File(inFileName);
		if (fIn.exists() && fIn.getCanonicalPath().equalsIgnoreCase(inFileName)) { //El nombre coincide con el real 
			inFilePath=fIn.getCanonicalPath();
		}
		else {
			//El nombre no coincide con el real
			boolean mask = isMask(inFileName);
			if(mask) {
				String filePath = FileUtils.getFileDir(inFileName);
				if (!filePath.equals("") && filePath.length()<inFileName .length()) {
					File f = new File(filePath);
					if (f.exists()) {
						inDir=filePath;
						inFileName=inFileName.substring(filePath.length()+1);
					}
				}
			}		
			if(inDir==null)
				throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existe el directorio de entrada de los archivos.");
			
			// Construir la ruta a partir del directorio de entrada
			inDir = FileUtils.preparaRutaDirectorio(inDir);
			inFilePath=inDir+inFileName;
			
			
			// A masked path is not checked as a file. Only its parent directory and at least one
			// match from FileUtils.getFiles are required.
			if (!mask) {
				//Comprobacion de que el archivo existe
				fIn = new File(inFilePath);
				if (!fIn.exists()) {
					throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existe el fichero "+inFilePath);
				}
			}
			else {
				//Comprobacion de que existan archivos que coincidan con la mascara y ruta de búsqueda
				fIn = new File(inFilePath);
				File parent = fIn.getParentFile();
				if(!parent.exists()) {
					throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existe el directorio de entrada de los archivos "+parent.getPath());
				}
				String[] files = FileUtils.getFiles(parent.getAbsolutePath(),inFileName,recursive);
				if (files==null || files.length==0) {
					throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existen ficheros en el directorio de entrada "+parent.getPath()+" que cumplan la mascara "+inFileName);
				}
			}
		}
		
		return inFilePath;
	}

	
    /**
     * Obtiene la ruta de fichero<br/>
     * Si el directorio del fichero introducido existe se usa su ruta canonica<br/>
     * Si no se antepone al nombre de fichero el directorio pasado como parametro<br/>
	 * Tambien comprueba que el directorio del fichero final exista
     * @param propertyName propiedad con el valor del nombre del fichero
     * @param inDir directorio donde este el fichero por defecto
     * @return Ruta del fichero esperado
     * @exception CfdiException
     * @exception IOException
     */
	protected String getFilePathInExistingDir(String propertyName, String inDir) throws CfdiException, IOException {
		String inFilePath="";

		// Obtener el fichero
		String inFileName = getProperties().getProperty(propertyName);
		
		File fIn = new File(inFileName);
		File fInParent = fIn.getParentFile();
		// An existing parent directory is enough, and the file itself need not exist. A bare name
		// like out.xml has no parent, so it is placed under inDir.
		if (fInParent != null && fInParent.exists()) { //El directorio del fichero existe
			inFilePath=fIn.getCanonicalPath();
		}
		else {
			//El directorio del fichero no existe
			if(inDir!=null) {
				inDir = FileUtils.preparaRutaDirectorio(inDir);
				inFilePath=inDir+inFileName;
			}
		}
		if (inFilePath.equals(""))
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existe el directorio.");
		
		fIn = new File(inFilePath);
		fInParent = fIn.getParentFile();
		// Only the directory is checked here, not the file.
		if (fInParent == null || !fInParent.exists()) {
			throw new CfdiException(CfdiException.ERROR_PARAMETROS, "No existe el directorio "+ (fInParent != null ? fInParent.getAbsolutePath() : ""));
		}
		
		return inFilePath;
	}	
	
	
	
}
