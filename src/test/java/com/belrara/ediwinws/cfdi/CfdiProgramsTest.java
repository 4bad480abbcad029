/*
 * Runs each command-line program through its main, exactly as given on a command line, and checks
 * the console text it prints and the files it writes into temporary folders. One server, started
 * by CFDiStandInServer on a free port before any test runs, serves every test through the shared
 * static url. The only account is USER/PASS. The password test restores that password in a finally
 * block, so later tests can still log in. Sample inputs are copied from stubs/samples, relative to
 * the working directory, into fresh folders, so tests never change the originals.
 */
package com.belrara.ediwinws.cfdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrara.ediwinws.service.cfdi.CFDiException;
import com.belrara.ediwinws.service.cfdi.CFDiProxy;
import com.belrara.ediwinws.standin.CFDiStandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cada programa se ejecuta por su main, como lo ejecuta un usuario, contra el sustituto del
 * servicio CFDi arrancado en un puerto libre.
 */
public class CfdiProgramsTest {
	/**
	 * The account the server is started with; the wrong-password tests pass "mal" instead of PASS.
	 */
	private static final String USER = "usuario";
	private static final String PASS = "secreto";
	/**
	 * Used as the issuer rfc in the cancellation and lookup options and in the output file names
	 * of GetCfdiFromUUID.
	 */
	private static final String RFC = "AAA010101AAA";
	/**
	 * The fault text the service returns for bad credentials; it is compared as is against
	 * exception text and program output.
	 */
	private static final String ERROR_CUENTA = "Usuario o password incorrectos.";

	private static SimpleAxisServer server;
	private static String url;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lets each program's static main be passed as a method reference; mains that declare checked
	 * exceptions would not fit this signature.
	 */
	interface Programa {
		void main(String[] args);
	}

	@BeforeClass
	public static void arrancaServicio() throws Exception {
		// Port 0 lets the server take any free port, and the address it reports becomes the -w
		// value in every account argument list.
		server = CFDiStandInServer.start(0, USER, PASS);
		url = CFDiStandInServer.getAddress(server);
	}

	@AfterClass
	public static void paraServicio() {
		server.stop();
	}

	/* ================================================================ */
	/* UNA PRUEBA POR PROGRAMA                                          */
	/* ================================================================ */

	@Test
	public void getCfdiEscribeElComprobanteTimbrado() throws Exception {
		// The stamped invoice is read back from the output file, which keeps the input file's
		// name.
		String xml = timbrado(GetCfdi::main, "factura.xml");
		assertTrue(xml, xml.contains("<cfdi:Emisor Nombre=\"EMISOR DE PRUEBA\""));
		assertTrue(xml, xml.contains("<cfdi:Complemento><tfd:TimbreFiscalDigital"));
	}

	@Test
	public void getTimbreCfdiEscribeSoloElTimbre() throws Exception {
		String xml = timbrado(GetTimbreCfdi::main, "factura.xml");
		// "?>" followed directly by the timbre element shows that the timbre is the document's
		// root, right after the XML declaration.
		assertTrue(xml, xml.contains("?><tfd:TimbreFiscalDigital"));
		assertFalse(xml, xml.contains("Comprobante"));
	}

	@Test
	public void getCfdiRetencionesEscribeLaRetencionTimbrada() throws Exception {
		String xml = timbrado(GetCfdiRetenciones::main, "retenciones.xml");
		assertTrue(xml, xml.contains("<retenciones:Complemento><tfd:TimbreFiscalDigital"));
	}

	@Test
	public void getTimbreCfdiRetencionesEscribeSoloElTimbre() throws Exception {
		String xml = timbrado(GetTimbreCfdiRetenciones::main, "retenciones.xml");
		assertTrue(xml, xml.contains("?><tfd:TimbreFiscalDigital"));
		assertFalse(xml, xml.contains("Retenciones"));
	}

	@Test
	public void cancelCfdiCancelaUnaVezYDespuesDaError() throws Exception {
		// The same UUID is cancelled twice. The first report says Cancelado, and the second says
		// Error with the service's already-cancelled text.
		String uuid = timbra(GetCfdi::main, "factura.xml");
		File in = pfx("clave");
		// -i is the folder built by pfx, and --filePfx names emisor.pfx inside it.
		String informe = cancela(CancelCfdi::main, "-i", in.getPath(), "--rfc", RFC, "--filePfx", "emisor.pfx", "--pfxPass", "clave", uuid);
		assertTrue(informe, informe.contains("\t" + uuid + ": Cancelado"));
		informe = cancela(CancelCfdi::main, "-i", in.getPath(), "--rfc", RFC, "--filePfx", "emisor.pfx", "--pfxPass", "clave", uuid);
		assertTrue(informe, informe.contains("\t" + uuid + ": Error"));
		assertTrue(informe, informe.contains("Previamente cancelado"));
	}

	@Test
	public void cancelCfdiRetencionesCancelaLaRetencion() throws Exception {
		String uuid = timbra(GetCfdiRetenciones::main, "retenciones.xml");
		File in = pfx("clave");
		String informe = cancela(CancelCfdiRetenciones::main, "-i", in.getPath(), "--rfc", RFC, "--filePfx", "emisor.pfx", "--pfxPass", "clave", uuid);
		assertTrue(informe, informe.contains("\t" + uuid + ": Cancelado"));
	}

	@Test
	public void cancelCfdiSignedCancelaSoloFacturas() throws Exception {
		String factura = timbra(GetCfdi::main, "factura.xml");
		String retencion = timbra(GetCfdiRetenciones::main, "retenciones.xml");
		// One cancellation file lists both UUIDs, yet the invoice program reports only the invoice
		// and leaves out the withholding.
		String informe = cancela(CancelCfdiSigned::main, cancelacion(factura, retencion));
		assertTrue(informe, informe.contains("\t" + factura + ": Cancelado"));
		assertFalse(informe, informe.contains("\t" + retencion));
	}

	@Test
	public void cancelCfdiRetencionesSignedCancelaSoloRetenciones() throws Exception {
		String factura = timbra(GetCfdi::main, "factura.xml");
		String retencion = timbra(GetCfdiRetenciones::main, "retenciones.xml");
		String informe = cancela(CancelCfdiRetencionesSigned::main, cancelacion(factura, retencion));
		assertTrue(informe, informe.contains("\t" + retencion + ": Cancelado"));
		assertFalse(informe, informe.contains("\t" + factura));
	}

	@Test
	public void getCfdiAckEscribeElAcuseDeCadaUuid() throws Exception {
		String uuid = timbra(GetCfdi::main, "factura.xml");
		File out = tmp.newFolder();
		// The UUID list mixes a comma and a space. Only the known UUID produces a file, named with
		// the _acuse.xml suffix.
		ejecuta(GetCfdiAck::main, cuenta("-o", out.getPath(), "DESCONOCIDO, " + uuid));
		assertArrayEquals(new String[] {uuid + "_acuse.xml"}, out.list());
		assertTrue(lee(new File(out, uuid + "_acuse.xml")).contains("Estatus=\"Vigente\""));
	}

	@Test
	public void getCfdiFromUUIDEscribeLosComprobantesDelEmisor() throws Exception {
		String uuid = timbra(GetCfdi::main, "factura.xml");
		File out = tmp.newFolder();
		ejecuta(GetCfdiFromUUID::main, cuenta("-o", out.getPath(), "--rfc", RFC, uuid));
		// Output is named with the rfc, an underscore and the UUID.
		String xml = lee(new File(out, RFC + "_" + uuid + ".xml"));
		assertTrue(xml, xml.contains("UUID=\"" + uuid + "\""));
	}

	@Test
	public void changePasswordCambiaElPasswordDeLaCuenta() throws Exception {
		// Works through CFDiProxy rather than a program. The finally block puts PASS back even if
		// an assertion fails, because every other test shares this account.
		CFDiProxy proxy = new CFDiProxy(url);
		assertTrue(proxy.changePassword(USER, PASS, "nuevo"));
		try {
			proxy.changePassword(USER, PASS, PASS);
			fail("El password anterior no se ha rechazado");
		}
		catch (CFDiException e) {
			assertEquals(ERROR_CUENTA, e.getText());
		}
		finally {
			assertTrue(proxy.changePassword(USER, "nuevo", PASS));
		}
	}

	/* ================================================================ */
	/* REGLAS Y ERRORES                                                 */
	/* ================================================================ */

	@Test
	public void sinUnDatoSeIndicaCualFaltaYSeMuestraLaAyuda() throws Exception {
		// Each call supplies one more item than the last, so the missing-item message moves on. No
		// arguments gives the user, -u gives the password, -u and -p give the url, and the full
		// account gives the document.
		faltaDato(GetCfdi::main, "GetCfdi", "el usuario que accede", new String[0]);
		faltaDato(GetCfdi::main, "GetCfdi", "el password del usuario", "-u", USER);
		faltaDato(GetCfdi::main, "GetCfdi", "la url del servicio", "-u", USER, "-p", PASS);
		faltaDato(GetCfdi::main, "GetCfdi", "el comprobante", cuenta());
		faltaDato(CancelCfdi::main, "CancelCfdi", "el rfc del emisor", cuenta("U1"));
		faltaDato(CancelCfdi::main, "CancelCfdi", "el certificado", cuenta("--rfc", RFC, "U1"));
		faltaDato(CancelCfdi::main, "CancelCfdi", "el password del certificado", cuenta("--rfc", RFC, "--filePfx", "a.pfx", "U1"));
		faltaDato(CancelCfdi::main, "CancelCfdi", "el listado de UUIDs", cuenta("--rfc", RFC, "--filePfx", "a.pfx", "--pfxPass", "x"));
		faltaDato(CancelCfdiSigned::main, "CancelCfdiSigned", "el fichero con los datos de la cancelaci\u00f3n", cuenta());
		faltaDato(GetCfdiAck::main, "GetCfdiAck", "el listado de UUIDs", cuenta());
		faltaDato(GetCfdiFromUUID::main, "GetCfdiFromUUID", "el rfc del emisor", cuenta("U1"));
		faltaDato(GetCfdiFromUUID::main, "GetCfdiFromUUID", "el listado de UUIDs", cuenta("--rfc", RFC));
	}

	@Test
	public void conAyudaSoloSeMuestraLaAyuda() throws Exception {
		// The url points at port 1, and the run still succeeds because -h prints help and nothing
		// else, with no missing-item message.
		String texto = ejecuta(GetCfdi::main, "-u", "a", "-p", "b", "-w", "http://localhost:1/x", "-h");
		assertTrue(texto, texto.startsWith("GetCfdi: Timbra"));
		assertFalse(texto, texto.contains("Falta"));
		texto = ejecuta(CancelCfdi::main, cuenta("-h"));
		assertTrue(texto, texto.startsWith("CancelCfdi: Cancela"));
		assertFalse(texto, texto.contains("Falta"));
	}

	@Test
	public void sinFicheroDeEntradaNoSeLlamaAlServicio() throws Exception {
		File in = tmp.newFolder();
		File out = tmp.newFolder();
		String dirs[] = {"-i", in.getPath(), "-o", out.getPath()};
		// The input folder is empty, so a plain name gives "No existe el fichero" and the *.xml
		// mask gives the empty-folder error. The final check confirms nothing was written.
		errorDeEntrada(ejecuta(GetCfdi::main, cuenta(une(dirs, "factura.xml"))), "No existe el fichero");
		errorDeEntrada(ejecuta(GetCfdi::main, cuenta(une(dirs, "*.xml"))), "No existen ficheros en el directorio de entrada");
		errorDeEntrada(ejecuta(CancelCfdi::main, cuenta(une(dirs, "--rfc", RFC, "--filePfx", "emisor.pfx", "--pfxPass", "x", "U1"))), "No existe el fichero");
		errorDeEntrada(ejecuta(CancelCfdiSigned::main, cuenta(une(dirs, "cancelacion.xml"))), "No existe el fichero");
		assertEquals(0, out.list().length);
	}

	@Test
	public void getCfdiConMascaraTimbraCadaFicheroSinSobrescribir() throws Exception {
		// in is the temporary folder holding the sample copy. otra.xml matches *.xml, and nota.txt
		// does not, so nota.txt must never be mentioned.
		File in = new File(muestra("factura.xml")).getParentFile();
		Files.copy(new File(in, "factura.xml").toPath(), new File(in, "otra.xml").toPath());
		Files.write(new File(in, "nota.txt").toPath(), "no es un comprobante".getBytes());
		File out = tmp.newFolder();
		ejecuta(GetCfdi::main, cuenta("-i", in.getPath(), "-o", out.getPath(), "*.xml"));
		// The second run finds the outputs of the first and writes factura_1.xml and otra_1.xml
		// instead of overwriting them, which gives four files.
		String texto = ejecuta(GetCfdi::main, cuenta("-i", in.getPath(), "-o", out.getPath(), "*.xml"));
		assertFalse(texto, texto.contains("nota.txt"));
		String[] ficheros = out.list();
		Arrays.sort(ficheros);
		assertArrayEquals(new String[] {"factura.xml", "factura_1.xml", "otra.xml", "otra_1.xml"}, ficheros);
	}

	@Test
	public void unErrorDelServicioSeMuestraConSuTexto() throws Exception {
		File out = tmp.newFolder();
		// The wrong password makes the service fault, so no stamped file may appear in out.
		String texto = ejecuta(GetCfdi::main, cuentaCon("mal", "-o", out.getPath(), muestra("factura.xml")));
		assertTrue(texto, texto.contains("No se ha podido generar el timbre del comprobante ") && texto.contains(": " + ERROR_CUENTA));
		assertEquals(0, out.list().length);

		File in = pfx("clave");
		String informe = cancela(CancelCfdi::main, cuentaCon("mal", "-i", in.getPath(), "--rfc", RFC, "--filePfx", "emisor.pfx", "--pfxPass", "clave", "U1", "U2"));
		// Each UUID gets its own Error line, tab-indented and ending in CRLF.
		assertTrue(informe, informe.contains("\tU1: Error\r\n\tU2: Error\r\n"));
		assertTrue(informe, informe.contains("Error en la cancelacion: " + ERROR_CUENTA));

		texto = ejecuta(GetCfdiAck::main, cuentaCon("mal", "-o", out.getPath(), "U1"));
		assertTrue(texto, texto.contains("Error al obtener los ACKs de los timbres con UUIDs U1: " + ERROR_CUENTA));
		texto = ejecuta(GetCfdiFromUUID::main, cuentaCon("mal", "-o", out.getPath(), "--rfc", RFC, "U1"));
		assertTrue(texto, texto.contains("Error al obtener los comprobantes del RFC " + RFC + " y UUIDs U1: " + ERROR_CUENTA));
	}

	@Test
	public void logTimeEscribeLosTiemposEnElLog() throws Exception {
		// cfdiClient.log is in the working directory. Its length before and after each run marks
		// off the text that run appended, so earlier content is ignored.
		File log = new File("cfdiClient.log");
		File out = tmp.newFolder();
		long inicio = log.length();
		ejecuta(GetCfdiAck::main, cuenta("-o", out.getPath(), "U1"));
		long medio = log.length();
		// -l true turns on the timing lines; the run before it is the baseline without them.
		ejecuta(GetCfdiAck::main, cuenta("-o", out.getPath(), "-l", "true", "U1"));
		byte[] contenido = Files.readAllBytes(log.toPath());
		String sinLogTime = new String(contenido, (int) inicio, (int) (medio - inicio), StandardCharsets.UTF_8);
		String conLogTime = new String(contenido, (int) medio, contenido.length - (int) medio, StandardCharsets.UTF_8);
		assertFalse(sinLogTime, sinLogTime.contains("Inicio petici\u00f3n ws getCfdiAck"));
		assertTrue(conLogTime, conLogTime.contains("Inicio petici\u00f3n ws getCfdiAck"));
		assertTrue(conLogTime, conLogTime.contains("Tiempo operaci\u00f3n: "));
	}

	@Test
	public void losParametrosSeEscribenEnElLogSinContrasenas() throws Exception {
		// The appender captures everything under the program package at DEBUG. Additivity is
		// switched off so the messages go only here, and the finally block undoes all three
		// changes.
		Logger logger = Logger.getLogger("com.belrara.ediwinws.cfdi");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		logger.setAdditivity(false);
		try {
			// Eight programs get only the account options. The two cancel programs also get
			// --pfxPass, so a leaked certificate password would show up as "clave".
			for (Programa programa : new Programa[] {GetCfdi::main, GetTimbreCfdi::main, GetCfdiRetenciones::main, GetTimbreCfdiRetenciones::main,
					CancelCfdiSigned::main, CancelCfdiRetencionesSigned::main, GetCfdiAck::main, GetCfdiFromUUID::main})
				ejecuta(programa, cuenta());
			ejecuta(CancelCfdi::main, cuenta("--pfxPass", "clave"));
			ejecuta(CancelCfdiRetenciones::main, cuenta("--pfxPass", "clave"));
		}
		finally {
			logger.removeAppender(appender);
			logger.setLevel(null);
			logger.setAdditivity(true);
		}
		// Splitting on the label and subtracting one counts its occurrences. Ten runs must log ten
		// parameter lines, and the pattern accepts the label with or without the accent.
		assertEquals(log.toString(), 10, log.toString().split("Par[a\u00e1]metros: ").length - 1);
		assertFalse(log.toString(), log.toString().contains(PASS));
		assertFalse(log.toString(), log.toString().contains("clave"));
	}

	/* ================================================================ */
	/* AYUDAS                                                           */
	/* ================================================================ */

	/** Ejecuta el main del programa y devuelve lo que escribe en consola. */
	private static String ejecuta(Programa programa, String... args) throws Exception {
		// System.out is swapped for a UTF-8 buffer with autoflush and restored in finally, so a
		// throwing main cannot leave the console redirected.
		PrintStream consola = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setOut(new PrintStream(salida, true, "UTF-8"));
		try {
			programa.main(args);
		}
		finally {
			System.setOut(consola);
		}
		return salida.toString("UTF-8");
	}

	/**
	 * Prepends -u USER -p PASS -w url to the given options.
	 */
	private static String[] cuenta(String... resto) {
		return cuentaCon(PASS, resto);
	}

	private static String[] cuentaCon(String pass, String... resto) {
		return une(new String[] {"-u", USER, "-p", pass, "-w", url}, resto);
	}

	/**
	 * Concatenates two arrays, for example {"-u","a"} and "x" give {"-u","a","x"}.
	 */
	private static String[] une(String[] primeros, String... resto) {
		String[] args = Arrays.copyOf(primeros, primeros.length + resto.length);
		System.arraycopy(resto, 0, args, primeros.length, resto.length);
		return args;
	}

	private static void faltaDato(Programa programa, String nombre, String dato, String... args) throws Exception {
		String texto = ejecuta(programa, args);
		// The error line and the missing-item line are joined with "\n", and the program's name
		// followed by ": " must appear in the help that follows.
		assertTrue(texto, texto.startsWith("Error en los parametros necesarios para invocar el servicio.\nFalta por insertar " + dato));
		assertTrue(texto, texto.contains(nombre + ": "));
	}

	private static void errorDeEntrada(String texto, String error) {
		assertTrue(texto, texto.startsWith("Se ha producido un error al invocar el servicio.\n" + error));
		// Input errors print the error without the usage text.
		assertFalse(texto, texto.contains("Modo de empleo"));
	}

	/** Copia la muestra de stubs/samples a una carpeta temporal nueva y devuelve su ruta. */
	private String muestra(String nombre) throws Exception {
		File copia = new File(tmp.newFolder(), nombre);
		// Each call uses a new folder, so the copy can keep the sample's name and never collides
		// with another test's file.
		Files.copy(new File("stubs/samples", nombre).toPath(), copia.toPath());
		return copia.getPath();
	}

	/** Timbra la muestra con el programa y devuelve el fichero que escribe con el mismo nombre. */
	private String timbrado(Programa programa, String nombre) throws Exception {
		File out = tmp.newFolder();
		String texto = ejecuta(programa, cuenta("-o", out.getPath(), muestra(nombre)));
		// The program reports "<name> creado." and writes its output under the input's name in the
		// -o folder.
		assertTrue(texto, texto.contains(nombre + " creado."));
		return lee(new File(out, nombre));
	}

	/** Timbra la muestra con el programa y devuelve el UUID del timbre. */
	private String timbra(Programa programa, String nombre) throws Exception {
		// Takes the first UUID attribute found in the stamped file.
		Matcher m = Pattern.compile("UUID=\"([^\"]+)\"").matcher(timbrado(programa, nombre));
		assertTrue(m.find());
		return m.group(1);
	}

	/** Carpeta con emisor.pfx, un PKCS#12 con ese password. */
	private File pfx(String password) throws Exception {
		File dir = tmp.newFolder();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The store holds one AES secret-key entry, protected with the same password used to store
		// the file.
		ks.setEntry("emisor", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), new KeyStore.PasswordProtection(password.toCharArray()));
		try (FileOutputStream fos = new FileOutputStream(new File(dir, "emisor.pfx"))) {
			ks.store(fos, password.toCharArray());
		}
		return dir;
	}

	/** Argumentos para cancelar con la cancelacion de muestra firmada para esos UUIDs. */
	private String[] cancelacion(String... uuids) throws Exception {
		File f = new File(muestra("cancelacion.xml"));
		// The placeholder becomes the UUIDs joined by closing and reopening the element, so two
		// UUIDs A and B turn one UUID element into two.
		String xml = lee(f).replace("UUID_A_CANCELAR", String.join("</UUID><UUID>", uuids));
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// The arguments give the file's folder as -i and its bare name as the input.
		return cuenta("-i", f.getParent(), "cancelacion.xml");
	}

	/** Ejecuta la cancelacion con salida en una carpeta nueva y devuelve su informe. */
	private String cancela(Programa programa, String... args) throws Exception {
		File out = tmp.newFolder();
		String[] conSalida = une(args, "-o", out.getPath());
		// Arguments that already start with -u already carry an account, as from cuentaCon or
		// cancelacion, so they are used as they are; any others get the default account prepended.
		ejecuta(programa, args[0].equals("-u") ? conSalida : cuenta(conSalida));
		String[] informes = out.list();
		// Exactly one report file is expected in the new output folder.
		assertEquals(1, informes.length);
		return lee(new File(out, informes[0]));
	}

	/**
	 * Decodes as UTF-8 to match how the files are written and the accented text compared against
	 * them.
	 */
	private static String lee(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
