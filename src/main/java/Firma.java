import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.xml.bind.DatatypeConverter;

import mx.gob.dravotra.sgi.SgiCripto.SgiCertificado;
import mx.gob.dravotra.sgi.SgiCripto.SgiCriptoException;
import mx.gob.dravotra.sgi.SgiCripto.SgiLlavePrivada;
import mx.gob.dravotra.sgi.SgiCripto.SgiSobre;

import netscape.javascript.JSObject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

@SuppressWarnings("serial")
public class Firma extends Applet implements ActionListener, KeyListener, FocusListener {

	private static final long serialVersionUID = 8984346967222343634L;
	private static final String versionHarvest = "drversion = @(#) 0 : 0 : Firma.java";

	private static final String EXTENSION_ZIP = "zip";

	/**
	 * The value is read once per class load and appended to ParamSis.getRutaCertificado() when
	 * encrypting.
	 */
	static final String CERT_Encripcion = Utilerias.getConfigValue("CERT_Encrip");

	private Encripta encript;
	private CEncriptaDecripta encript2;
	private Certifica certi1;
	private CopiarArchivos copy;
	private CargadorRecursos lr;
	private Segmento sgm;
	private static JSObject _jsWindow;

	private File dirArchivo;
	private Vector archivo, archivoRuta, detalle, detalle2;
	private String ProcesandoArchivo;
	private String rutaArchivo;

	private String tituloInicial = Utilerias.getConfigValue("TITULO_APLICACION");
	private String tituloExitoEncripta = Utilerias.getConfigValue("TITULO_EXITO_ENCRIPTANDO");

	private String mensaje_01 = Utilerias.getConfigValue("M_Pricipal_01");
	private String mensaje_07 = Utilerias.getConfigValue("M_Pricipal_07");
	private String mensaje_08 = Utilerias.getConfigValue("M_Pricipal_08");
	private String mensaje_14 = Utilerias.getConfigValue("M_Pricipal_14");
	private String mensaje_15 = Utilerias.getConfigValue("M_Pricipal_15");
	private String mensaje_16 = Utilerias.getConfigValue("M_Pricipal_16");
	private String mensaje_17 = Utilerias.getConfigValue("M_Pricipal_17");
	private String mensaje_18 = Utilerias.getConfigValue("M_Pricipal_18");
	private String mensaje_19 = Utilerias.getConfigValue("M_Pricipal_19");
	private String mensaje_20 = Utilerias.getConfigValue("M_Pricipal_20");

	private String pruebaLab;
	private String RFCLogeo;

	private int _AEnviar;
	private int _enviados;
	private int _error; // codigo de error de envio
	private String _mensajeError; // mensaje de error de envio
	private URLConnection _conexion;
	private boolean _terminoEnvio;
	private String _md5;
	private File _file;

	AppletContext appletContext;

	GridBagLayout alin = new GridBagLayout();
	JLabel rf = new JLabel("RFC"), version = new JLabel("1.0.0 - 30/04/2019"), rutaA = new JLabel("Archivo a enviar"),
			contra = new JLabel("Contraseña de clave privada"), rut = new JLabel("Clave Privada (*.key)"),
			rut2 = new JLabel("Certificado (*.cer)"), titulo = new JLabel("FIRMA ELECTRÓNICA AVANZADA");
	ImageIcon icon = createImageIcon("images/logoFEA.gif", ""); // Imagen
	JLabel logo = new JLabel("", icon, JLabel.CENTER);

	// textFields
	JPasswordField tfcontra = new JPasswordField(255);

	TextField tfruta = new TextField(25), tfruta2 = new TextField(25), tfRutaA = new TextField(25),
			tfrfc = new TextField(13);

	// buttons
	JButton buscaArchivo = new JButton("Adjuntar"), buscarLlave = new JButton("Buscar"),
			buscarCert = new JButton("Buscar"), confirmar = new JButton("Confirmar"),
			encriptar = new JButton("Enviar");

	JFileChooser chooser;

	String[] ext = { "xml", "zip" };
	Filtros archfilter = new Filtros(ext, "Archivos");
	Filtros keyfilter = new Filtros("key", "Clave Privada"),// solo el .key
			cerfilter = new Filtros("cer", "Certificado");

	boolean llave = false, certi = false, archi = false, rfcValido = false;
	String strArchivo = new String(), strCertificado = new String(), strllaveprivada = new String(),
			certificadoEnvio = new String(), llaveprivadaEnvio = new String(), cadenaO, rfcCert, pagina, auxcontrasena = "", rfcEnvio = "";
	String serialNumber, envioNumSerie;
	boolean bandera = false;
	String sign = null, siEncripta = null, lsFechaCertificado = "", lsNombreArchivo = "", lsRutaArchDec = "";
	URL ruta = null, docBaseUrl = null;
	Image image;
	private String stringToSign;

	// inicializa el applet
	public void init() {

		encript = new Encripta();
		encript2 = new CEncriptaDecripta();
		certi1 = new Certifica();
		// The RFC field stays disabled because it is filled from the certificate during
		// confirmation, not typed in.
		tfrfc.setEnabled(false);
		lr = new CargadorRecursos();
		docBaseUrl = this.getDocumentBase(); // Obtenemos nuestra URL absoluta

		Utilerias.creaDirectorio(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO);
		Utilerias.creaDirectorio(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_FINAL);

		// parametros de layout
		setLayout(alin);
		setBackground(Color.white);
		add(logo, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 8, 0), 0, 0));
		add(titulo, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 8, 0), 0, 0));
		add(rutaA, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 8, 0), 0, 0));
		add(rut2, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
		add(rut, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
		add(contra, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0));
		add(rf, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 8, 0), 0, 0));
		add(tfRutaA, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(8, 0, 8, 0), 90,
				0));
		add(tfruta2, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(6, 0, 9, 0), 90,
				0));
		add(tfruta, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(8, 0, 8, 0), 90,
				0));
		add(tfcontra, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(8, 0, 8, 0), 90,
				0));
		add(tfrfc, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(8, 0, 8, 0), 25,
				0));
		add(buscaArchivo, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(0, 30, 0, 0),
				0, 0));
		add(buscarCert, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(0, 0, 0, 0), 0,
				0));
		add(buscarLlave, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.EAST, 0,
				new Insets(0, 30, 0, 0), 0, 0));
		add(version, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(0, 30, 0, 0), 0,
				0));
		// confirmar and encriptar share grid cell (1,6). The WEST and EAST anchors place them side
		// by side.
		add(confirmar, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(6, 0, 9, 0), 0,
				0));
		add(encriptar, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.EAST, 0, new Insets(6, 0, 9, 0), 0,
				0));

		appletContext = this.getAppletContext();

		keyfilter.addExtension("key");
		keyfilter.setDescription("ARCHIVO DE CLAVE PRIVADA");
		cerfilter.addExtension("cer");
		cerfilter.setDescription("ARCHIVO DE CERTIFICADO");
		tfruta.setEditable(false);
		tfruta2.setEditable(false);
		tfRutaA.setEditable(false);
		// Sending stays disabled until the certificate, key and password have passed confirmation.
		encriptar.setEnabled(false);
		tfruta.setFont(new Font("Arial", Font.BOLD, 10));
		tfruta2.setFont(new Font("Arial", Font.BOLD, 10));

		pruebaLab = this.getParameter("pruebaLab");
		// Rfclogeo must be present. At send time it is upper-cased and passed to Encriptar, and a
		// missing parameter throws NullPointerException there.
		RFCLogeo = this.getParameter("Rfclogeo");

		tfrfc.setFont(new Font("Arial", Font.BOLD, 10));
		titulo.setFont(new Font("Arial", Font.BOLD, 14));
		titulo.setForeground(Color.blue);
		rutaA.setFont(new Font("Arial", Font.BOLD, 11));
		rf.setFont(new Font("Arial", Font.BOLD, 11));
		contra.setFont(new Font("Arial", Font.BOLD, 11));
		rut.setFont(new Font("Arial", Font.BOLD, 11));
		rut2.setFont(new Font("Arial", Font.BOLD, 11));
	}

	public void start() {
		setVisible(true); // stop hid the form
		if (confirmar.getActionListeners().length > 0) // started before: the listeners are in place
			return;
		confirmar.addActionListener(this);
		confirmar.addFocusListener(this);
		encriptar.addActionListener(this);
		encriptar.addFocusListener(this);
		buscaArchivo.addActionListener(this);
		buscaArchivo.addFocusListener(this);
		buscarLlave.addActionListener(this);
		buscarLlave.addFocusListener(this);
		buscarCert.addActionListener(this);
		buscarCert.addFocusListener(this);
		tfRutaA.addKeyListener(this);
		tfruta.addKeyListener(this); // se agrega escuchador al campo ruta.
		tfruta2.addKeyListener(this);
		tfcontra.addKeyListener(this);
		tfcontra.addFocusListener(this);
		tfrfc.requestFocus();
		tfrfc.addFocusListener(this);
	}

	public void actionPerformed(ActionEvent ae) {

		Object objeto = ae.getSource(); // origen del evento
		String nombre = tfrfc.getText(); // texto del campo RFC
		String auxcertificado = tfruta2.getText();
		String auxllave = tfruta.getText();
		String pass = new String(tfcontra.getPassword()); // se declara nueva
															// cadena pass

		if (objeto == confirmar) { // boton de confirmar

			auxcontrasena = tfcontra.getText(); // se obtiene la contraseña
												// capturada
			try {
				if (auxcontrasena.length() < 1) { // si la contraseña no
													// contiene datos
					sign = null; // se despliega este mensaje de error
					JOptionPane.showMessageDialog(null, "ERROR: INTRODUCE CONTRASEÑA DE CLAVE PRIVADA", "",
							JOptionPane.ERROR_MESSAGE);
				} else { // de lo contrario
					// llave and certi become true as soon as the matching chooser has been shown,
					// even if it was cancelled. An empty path can therefore get here, and
					// FileInputStream then throws FileNotFoundException, which shows mensaje_15.
					if (llave == false || certi == false) { // si no se
															// han
						// elegido
						// los archivos
						sign = null; // valida el error y muestra mensaje
						// y deja salir
						JOptionPane.showMessageDialog(null, "ERROR: SELECCIONA LOS ARCHIVOS CLAVE PRIVADA Y CERTIFICADO",
								"", JOptionPane.ERROR_MESSAGE);
					} else { // de lo contrario
						// se adjunta la librerias BC
						Security.addProvider(new BouncyCastleProvider());
						int unza = 0, dos = 0, tres = 0, cuatro = 0, cinco = 0, seis = 0;

						SgiLlavePrivada llavePrivada = new SgiLlavePrivada();
						InputStream llavePriv;
						InputStream certi1;
						String ruta1 = tfruta2.getText().toString().trim();
						String ruta2 = tfruta.getText().toString().trim();
						SgiCertificado certificadoSat = new SgiCertificado();

						try {
							certi1 = new FileInputStream(ruta1);

							certificadoSat.inicia(SgiCertificado.TC_UTF8, certi1);
							String titular = certificadoSat.getTitular(1);
							envioNumSerie = certificadoSat.getNumSerie();
							String vigencia = certificadoSat.getVigenciaFinal();
							llavePriv = new FileInputStream(ruta2);
							// getBytes uses the platform default charset, so the key bytes for a
							// non-ASCII password depend on that charset.
							byte[] bytesPass = auxcontrasena.getBytes();
							llavePrivada.inicia(llavePriv, bytesPass);
							boolean concuerdan = llavePrivada.correspondenciaConCertificado(certificadoSat);

							if (certificadoSat == null) {
								try {
									JOptionPane.showMessageDialog(this, mensaje_15, " ",
											JOptionPane.WARNING_MESSAGE);
									encriptar.setEnabled(false);
									tfruta.requestFocusInWindow();
								} catch (Exception ex) {
									System.err.println(ex);
								}
							} else {
								int paso2 = 0, paso3 = 0, paso4 = 0, paso5 = 0, paso6 = 0, paso7 = 0;
								Date ahora = new Date();
								// If the certificate's final validity, converted to local time, is
								// earlier than now, mensaje_17 is shown and sending stays
								// disabled.
								if ((encript.formatUtcToLocalDate(vigencia)).compareTo(new Date()) < 0) {
									JOptionPane.showMessageDialog(this, mensaje_17, " ", JOptionPane.WARNING_MESSAGE);
									encriptar.setEnabled(false);
									tfruta.requestFocusInWindow();
								} else {
									paso2 = 1;
									String nombre2 = "";
									String nombreCert = titular;
									// The RFC is the holder text before the first space, or the
									// whole text if it has no space. It must be exactly 12
									// characters, so a 13-character RFC that focusLost accepts is
									// rejected here.
									int espac = nombreCert.indexOf(" ");

									if (espac != -1) {
										nombre2 = nombreCert.substring(0, espac);
									} else {
										nombre2 = nombreCert;
									}
									// Se valida que el RFC del certificado tenga 12 caracteres
									if (nombre2.length() != 12) {
										JOptionPane.showMessageDialog(this, mensaje_18, " ",
												JOptionPane.WARNING_MESSAGE);
										encriptar.setEnabled(false);
										tfruta.requestFocusInWindow();
									} else {
										paso3 = 1;
										nombre2 = nombre2.toUpperCase();
										tfrfc.setText(nombre2);

										if (paso3 == 1 && nombre2.equalsIgnoreCase(tfrfc.getText())) {
											paso4 = 1;
										} else {
											paso4 = 0;
											JOptionPane.showMessageDialog(this, mensaje_19, " ",
													JOptionPane.WARNING_MESSAGE);
											encriptar.setEnabled(false);
											tfrfc.requestFocusInWindow();
											return;
										}
										paso5 = 1;
										paso7 = 1;
										// A key that does not match the certificate shows
										// mensaje_20 without returning. paso6 = 0 then keeps the
										// check below from enabling the send.
										if (concuerdan) {
											paso6 = 1;
										} else {
											paso6 = 0;
											JOptionPane.showMessageDialog(this, mensaje_20, " ",
													JOptionPane.WARNING_MESSAGE);
											encriptar.setEnabled(false);
											tfruta.requestFocusInWindow();
										}
										int paso8 = 1;
										// Only when every step is nonzero is sign set to
										// "CONFIRMA", which getSign reports. The key, certificate
										// and password fields are then locked, so the files that
										// were checked are the ones used for sending.
										if (paso2 != 0 && paso3 != 0 && paso4 != 0 && paso5 != 0 && paso6 != 0
												&& paso7 != 0 && paso8 != 0) {
											sign = "CONFIRMA";
											serialNumber = envioNumSerie;
											lsFechaCertificado = vigencia;
											encriptar.requestFocusInWindow();
											encriptar.setEnabled(true);
											tfRutaA.setEnabled(true);
											buscaArchivo.setEnabled(true);
											confirmar.setEnabled(false);
											tfcontra.setEnabled(false);
											buscarCert.setEnabled(false);
											buscarLlave.setEnabled(false);
											tfruta2.setEnabled(false);
											tfruta.setEnabled(false);
											JOptionPane.showMessageDialog(JOptionPane.getRootFrame().getParent(),
													"Datos correctos, puede Continuar.", "Correcto",
													JOptionPane.WARNING_MESSAGE);
										} else {
											encriptar.setEnabled(false);
										}
									}
								}
							}
						} catch (SgiCriptoException ee) {
							// SgiCriptoException is handled as a wrong password, and focus returns
							// to the password field. Any other exception falls through to the
							// outer catch and shows "ERROR AL GENERAR FIRMA".
							JOptionPane.showMessageDialog(this, mensaje_14, " ", JOptionPane.WARNING_MESSAGE);
							encriptar.setEnabled(false);
							tfcontra.requestFocusInWindow();
						} catch (FileNotFoundException ee) {
							JOptionPane.showMessageDialog(this, mensaje_15, " ", JOptionPane.WARNING_MESSAGE);
							encriptar.setEnabled(false);
							tfruta.requestFocusInWindow();
						}
					}
				}
			} catch (Exception x) {
				JOptionPane.showMessageDialog(null, "ERROR AL GENERAR FIRMA", "", JOptionPane.ERROR_MESSAGE);
			}
		}

		if (objeto == buscaArchivo) { // boton adjuntar archivo
			try {
				chooser = new JFileChooser(strArchivo);
				archi = explorador(objeto);
			} catch (Exception e) {
			}
		}
		if (objeto == buscarLlave) {
			try {
				// The chooser opens at the key path when both paths are set or the certificate is
				// empty, and at the certificate path otherwise. Exceptions from the dialog are
				// discarded.
				if (strCertificado.equals("") == false && strllaveprivada.equals("") == false) { // no vacios
					chooser = new JFileChooser(strllaveprivada);
				} else {
					if (strCertificado.equals("") == true) {
						chooser = new JFileChooser(strllaveprivada);
					} else {
						chooser = new JFileChooser(strCertificado);
					}
				}
				llave = explorador(objeto);
			} catch (Exception e) {
			}
		}

		else if (objeto == buscarCert) { // //si fue presionado boton de
											// buscar certificado se llama a
											// explorador,con parametro objeto
			try {
				if (strCertificado.equals("") == false && strllaveprivada.equals("") == false) { // si
																									// "certificado" y
																									// "llaveprivada" no
																									// estan vacios
					// se manda en parametro el valor de
					// "llaveprivada" a chooser para la busqueda
					chooser = new JFileChooser(strllaveprivada);
				} else {
					if (strCertificado.equals("") == true) { // pregunta si "certificado esta vacio
																								// y
																								// envia al buscador el
																								// # llave priv
						chooser = new JFileChooser(strllaveprivada);
					} else { // de lo contrario busca directo el certificado
						chooser = new JFileChooser(strCertificado); // de lo contrario busca el archivo con el nombre
																			// de certificado
					}
				}
				certi = explorador(objeto);
			} catch (Exception e) {
			}
		}

		if (objeto == encriptar) {

			copy = new CopiarArchivos();
			// the last send removed them
			Utilerias.creaDirectorio(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO);
			Utilerias.creaDirectorio(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_FINAL);

			String dirArch = tfRutaA.getText().toString().trim();
			if (dirArch.equalsIgnoreCase("")) {
				JOptionPane.showMessageDialog(this, mensaje_01, tituloInicial, JOptionPane.INFORMATION_MESSAGE);
				tfRutaA.setText("");
				tfRutaA.requestFocus();
				return;
			}

			dirArchivo = new File(dirArch);
			archivo = new Vector(1, 1);
			archivoRuta = new Vector(1, 1);

			File auxiliar = new File(dirArchivo.getAbsolutePath());
			if (auxiliar.isFile() && !auxiliar.isHidden()) {
				detalle = null;
				detalle2 = null;
				detalle = new Vector(1, 1);
				detalle2 = new Vector(1, 1);
				// Archivo
				detalle.add(auxiliar.getAbsoluteFile().getName().toString());
				detalle2.add(auxiliar.getAbsolutePath().toString());
				archivo.add(detalle);
				archivoRuta.add(detalle2);
			} else if (auxiliar.isHidden()) {
				// Archivo oculto, no se toma encuenta
			}

			// archivo holds one-element Vectors, and a Vector's toString wraps its items in
			// brackets, so substring(1, length - 1) strips them: "[datos.xml]" becomes
			// "datos.xml". If the path is not a visible regular file, both vectors stay empty and
			// get(0) throws ArrayIndexOutOfBoundsException out of this handler.
			ProcesandoArchivo = (archivo.get(0).toString().trim()).substring(1, (archivo.get(0).toString().trim().length() - 1));

			rutaArchivo = (archivoRuta.get(0).toString().trim()).substring(1, (archivoRuta.get(0).toString().trim().length() - 1));

			GestionArchivos objProcesa = new GestionArchivos();
			objProcesa.setCertificado(tfruta2.getText());
			if (!objProcesa.ProcesaArchivo(ProcesandoArchivo, rutaArchivo)) {
				tfRutaA.setText("");
				tfRutaA.requestFocus();
				return;
			}

			// Obtenemos nombre de archivo sin extension
			String nombrePeque = ProcesandoArchivo.substring(ProcesandoArchivo.lastIndexOf(File.separator) + 1,
					ProcesandoArchivo.length());
			lsNombreArchivo = nombrePeque;
			// lsNombreArchivo keeps the full name with its extension, while nombrePeque is cut at
			// the first dot, so "datos.v2.xml" becomes "datos". Every temporary and .dec file
			// below is named from nombrePeque.
			if (nombrePeque.indexOf(".") > -1) {
				nombrePeque = nombrePeque.substring(0, nombrePeque.indexOf("."));
			}

			// Un archivo zip se copia al directorio temporal; cualquier otro
			// se comprime a zip antes de encriptarlo
			Vector nombres = new Vector(1, 1);
			File fileFuente = null;

			// This compares the last three characters of the path, case-sensitively, with "zip".
			// "envio.zip" takes the copy branch, but "ENVIO.ZIP" takes the compression branch and
			// gets zipped again.
			boolean existeZip = (rutaArchivo.substring(rutaArchivo.length() - 3, rutaArchivo.length()))
					.trim().equals("zip") ? true : false;

			if (existeZip) {

				fileFuente = null;
				copy.copiar(rutaArchivo, ParamSis.getRutaAplicacion()
						+ ParamSis.DIRECTORIO_TEMPO + nombrePeque + "." + EXTENSION_ZIP);
				// For a zip, the original path is what gets encrypted; the copy made just above
				// only exists in the temporary directory and is deleted afterwards. On failure,
				// both temporary names are removed so a retry starts clean.
				if (!encript.Encriptar(rutaArchivo,
						ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO + nombrePeque,
						null, null, tfruta2.getText(), tfruta.getText(), tfcontra.getPassword(),
						ParamSis.getRutaCertificado() + CERT_Encripcion.toString(),
						SgiSobre.TPKCS7_FirmadoYEnsobretado, this,
						RFCLogeo.toUpperCase())) {
					Utilerias.eliminaArchivo(ParamSis.getRutaAplicacion()
							+ ParamSis.DIRECTORIO_TEMPO + nombrePeque);
					Utilerias.eliminaArchivo(ParamSis.getRutaAplicacion()
							+ ParamSis.DIRECTORIO_TEMPO + nombrePeque + "." + EXTENSION_ZIP);
					tfRutaA.setText("");
					tfRutaA.requestFocus();
					return;
				}
				siEncripta = "ENCRIPTADO";

			} else {
				nombres.add(rutaArchivo);
				// A non-zip file is first packed alone into <nombrePeque>.zip in the temporary
				// directory, and that zip is what gets encrypted.
				if (!Utilerias.comprimirZIP(nombrePeque + "." + EXTENSION_ZIP, nombres,
						ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO)) {
					JOptionPane.showMessageDialog(this, Utilerias.getMensaje(), tituloInicial,
							JOptionPane.WARNING_MESSAGE);
					Utilerias.eliminaArchivo(ParamSis.getRutaAplicacion()
							+ ParamSis.DIRECTORIO_TEMPO);
					Utilerias.eliminaArchivo(ParamSis.getRutaAplicacion()
							+ ParamSis.DIRECTORIO_TEMPO + nombrePeque + "." + EXTENSION_ZIP);
					tfRutaA.setText("");
					tfRutaA.requestFocus();
					return;
				}
				fileFuente = null;
				if (!encript.Encriptar(ParamSis.getRutaAplicacion()
						+ ParamSis.DIRECTORIO_TEMPO + nombrePeque + "." + EXTENSION_ZIP,
						ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO + nombrePeque,
						null, null, tfruta2.getText(), tfruta.getText(), tfcontra.getPassword(),
						ParamSis.getRutaCertificado() + CERT_Encripcion.toString(),
						SgiSobre.TPKCS7_FirmadoYEnsobretado, this,
						RFCLogeo.toUpperCase())) {
					Utilerias.eliminaArchivo(ParamSis.getRutaAplicacion()
							+ ParamSis.DIRECTORIO_TEMPO + nombrePeque);
					Utilerias.eliminaArchivo(ParamSis.getRutaAplicacion()
							+ ParamSis.DIRECTORIO_TEMPO + nombrePeque + "." + EXTENSION_ZIP);
					tfRutaA.setText("");
					tfRutaA.requestFocus();
					return;
				}
				siEncripta = "ENCRIPTADO";

			}// exist zip

			// Eliminamos el archivo zip temporal
			Utilerias.eliminaArchivo(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO
					+ nombrePeque + "." + EXTENSION_ZIP);

			// Copiamos archivo dec de directorio temporal a directorio final
			Utilerias.copiarArchivo(ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_TEMPO
					+ nombrePeque + ".dec", ParamSis.getRutaAplicacion()
					+ ParamSis.DIRECTORIO_FINAL + nombrePeque + ".dec");

			// lsRutaArchDec names the .dec copy in the final directory; that copy is the file
			// uploaded below, and getRutaDec reports it to the page.
			URL puntero = null;
			lsRutaArchDec = ParamSis.getRutaAplicacion() + ParamSis.DIRECTORIO_FINAL
					+ nombrePeque + ".dec";

			sgm = new Segmento(lsRutaArchDec, docBaseUrl, tfrfc.getText(),
					lsNombreArchivo.substring(lsNombreArchivo.length() - 3), " " , envioNumSerie);

			Thread pila = null, proc = null;
			String mensaje = "";

			_file = new File(lsRutaArchDec);
			// The length is cast to int, so a file of 3,000,000,000 bytes becomes -1,294,967,296.
			// The send loop below then ends without writing anything.
			_AEnviar = (int) _file.length();
			int tamEnvio = _AEnviar;
			MessageDigest md = null;
			try {
				// MD5 is an algorithm every Java platform must provide, so this catch is not
				// expected to run.
				md = MessageDigest.getInstance("MD5"); // establece el algoritmo a utilizar para el MD5
			} catch (Exception exMD5) {
			}

			try {

				// The fields are joined with "?" in a fixed order: file name, RFC, extension,
				// _md5, serial number, size. The name and the RFC, which may hold an "&", are URL
				// encoded. _md5 is whatever setMD5 last stored, and it appears as the text "null"
				// if setMD5 was never called.
				puntero = new URL(getCodeBase() + "" + "Default.aspx" + "?archivo=" + URLEncoder.encode(_file.getName(), "UTF-8") + "?"
						+ URLEncoder.encode(tfrfc.getText(), "UTF-8") + "?" + lsNombreArchivo.substring(lsNombreArchivo.length() - 3)
						+ "?" + _md5 + "?" + envioNumSerie +"?" + tamEnvio);

				_conexion = puntero.openConnection();
				// setDoOutput has to be set before connect(). Otherwise getOutputStream throws
				// ProtocolException, and setting it after connecting throws IllegalStateException.
				// The POST, octet-stream and 20-minute read timeout (20 * 60 * 1000 = 1,200,000
				// ms) settings below follow the same rule.
				_conexion.setDoOutput(true); // anota la conexion para enviar
				_conexion.setDoInput(true); // anota la conexion para recibir
				((HttpURLConnection) _conexion).setRequestMethod("POST");
				((HttpURLConnection) _conexion).setRequestProperty("Content-type",
						"application/octet-stream");
				((HttpURLConnection) _conexion).setReadTimeout(20 * 60 * 1000);
			     String authString = " ";
                String authStringEnc = DatatypeConverter.printBase64Binary(authString.getBytes());
                ((HttpURLConnection) _conexion).setRequestProperty("Authorization", "Basic " + authStringEnc);
				((HttpURLConnection) _conexion).connect(); 
				OutputStream salida = _conexion.getOutputStream(); 				
				if (salida == null)
					throw (new Exception("Segmento: Salida es null!"));

				FileInputStream fi = new FileInputStream(_file);
				// DigestInputStream feeds every byte read into md, so the digest covers exactly
				// the bytes that were sent.
				InputStream in = new DigestInputStream(fi, md);

				// Each 5120-byte chunk is written, flushed and followed by a 20 ms pause. A
				// 1,048,576-byte file is 205 chunks, which adds at least 4.1 s of pauses.
				byte[] buffer = new byte[5120];
				int i = 1;
				_enviados = 0;
				// i starts at 1 so the first read happens. The loop stops when the declared size
				// has been reached or read returns -1 at end of stream.
				while (_enviados < _AEnviar && i > 0) { // sin 0 viene el -1 al leer
					i = in.read(buffer, 0, buffer.length);					
					if (i > 0) {
						salida.write(buffer, 0, i); // escribe segmento de archivo
						salida.flush();
						_enviados += i;
						Thread.sleep(20); // permite que otros procesos puedan correr
					} 
				}
				/* checksum generado base64 */
				salida.close();
				in.close();
				String encodedData = DatatypeConverter.printBase64Binary(md.digest());

				// The request only completes when the reply is asked for, so these calls must come
				// after the output stream is closed. _error then holds the HTTP status.
				_mensajeError = ((HttpURLConnection) _conexion).getResponseMessage();
				_error = ((HttpURLConnection) _conexion).getResponseCode();

				((HttpURLConnection) _conexion).disconnect(); 
			} catch (MalformedURLException muex) {
				// Any failure sets _error to -1. getError can therefore tell a failed send apart
				// from any HTTP status.
				_mensajeError = "" + muex.getMessage() + "MalformedURLException...";
				_error = -1;
				System.out.println("ERROR" + _mensajeError);
			} catch (Exception ex) {
				_mensajeError = "" + ex.getMessage() + " Segmento Exception...";
				_error = -1;
				System.out.println("ERROR" + _mensajeError);
			} finally {
				// This is set even when the send failed, so it means the attempt ended, not that
				// it succeeded. The page at puntero is shown either way.
				_terminoEnvio = true;
			}

			// After an attempt, the send controls stay disabled until a new confirmation.
			// iniciarBusqueda restores the selection state.
			encriptar.setEnabled(false);
			tfRutaA.setEnabled(false);
			buscaArchivo.setEnabled(false);
			Firma objFirma = new Firma();
			objFirma.setVisible(true);
			if (_terminoEnvio) {
				System.out.println("Segmento: terminó envío " + _terminoEnvio + " enviados ");
				getAppletContext().showDocument(puntero);
			}

			// The temporary and final directories are emptied and then removed. init and each
			// send create them.
			Utilerias.eliminaContenidoDirectorio(ParamSis.getRutaAplicacion()
					+ ParamSis.DIRECTORIO_TEMPO);
			Utilerias.eliminaContenidoDirectorio(ParamSis.getRutaAplicacion()
					+ ParamSis.DIRECTORIO_FINAL);
			Utilerias.eliminaDirectorio(ParamSis.getRutaAplicacion()
					+ ParamSis.DIRECTORIO_TEMPO);
			Utilerias.eliminaDirectorio(ParamSis.getRutaAplicacion()
					+ ParamSis.DIRECTORIO_FINAL);			

		}
	}

	public String getRFC() {
		return tfrfc.getText(); // regresa el rfc en texto
	}

	/**
	 * This returns "" instead of null so the page always gets a string.
	 */
	public String getSerialNumber() {
		if (serialNumber != null)
			return (serialNumber);
		else
			return ("");
	}

	/**
	 * The page calls this. "*" means no successful confirmation yet, so it never receives null.
	 */
	public String getSign() { // metodo al que llama la pagina html
		if (sign != null) {
			return (sign);
		} else {
			return ("*");
		}
	}

	// Se obtiene si encriptación fue exitosa
	public String getEncriptado() {

		// "*" means no file has been encrypted in this applet instance.
		if (siEncripta != null) {
			return siEncripta;
		} else {
			return "*";
		}
	}

	// Se obtiene el nombre del archivo
	public String getNombreArchivo() {
		return lsNombreArchivo;
	}

	// Se obtiene la ruta del archivo dec
	public String getRutaDec() {
		return lsRutaArchDec;
	}

	// Metodo que regresa el string to sign deseado
	public String getStringToSign() {
		return this.stringToSign;
	}

	// Metodo que regresa la fecha de vigencia del certificado
	public String getFechaCertificado() {
		return lsFechaCertificado;
	}

	public boolean explorador(Object objeto) {
		int returnVal = 0; // asigna sin valor a returnVal
		boolean r = false; // resultado de la busqueda
		// se desactiva el filtro de "todos los archivos"
		chooser.setAcceptAllFileFilterUsed(false);

		if (objeto == buscaArchivo) {// si fue presionado el boton de buscar se
										// llama a explorador con parametro
										// objeto
			chooser.addChoosableFileFilter(archfilter); // buscar archivos que
														// contenga la extesion
														// xml o zip
			chooser.setFileFilter(archfilter);
		} else { // si fue presionado algun otro que sea diferente del boton
					// buscar se llama a explorador
			if (objeto == buscarLlave) { // si fue presionado boton de buscar
											// llave se llama a explorador con
											// parametro objeto
				chooser.addChoosableFileFilter(keyfilter);// se agrega el
															// atributo filtro de
															// llave privada
				chooser.setFileFilter(keyfilter); // se asigna por default el
													// filtro de llave privada
			} else {
				if (objeto == buscarCert) { // si fue presionado boton de buscar
											// certificado se llama a
											// explorador,con parametro objeto
					chooser.removeChoosableFileFilter(keyfilter); // se elimina
																	// el atributo
																	// filtro de
																	// llave
																	// privada
					chooser.addChoosableFileFilter(cerfilter); // se agrega el
																// atributo
																// filtro de
																// certificado
					chooser.setFileFilter(cerfilter); // se asigna por default
														// al buscador el valor
														// del filtro
														// certificado
				}
			}
		}
		returnVal = chooser.showOpenDialog(this); // asigna al valor de returnval
													// el numero entero de la
													// seleccion
		boolean bandera = false; // variabla bandera con valor false
		// chooser was already used above, so it is never null here. r is therefore true whenever
		// the dialog was shown, including when it was cancelled.
		if (chooser != null) { // si el explorador de archivos es diferente a
								// nulo setea la variable bandera a verdadero
			bandera = true;
		}
		if (bandera == false) { // si bandera es false
			r = false; // se setea el valor de r a falso
		} else { // de lo contrario
			// Each branch checks both APPROVE_OPTION and its own filter. A cancelled dialog
			// changes no field, even though the method returns true.
			if ((returnVal == JFileChooser.APPROVE_OPTION) && (chooser.getFileFilter() == archfilter)) {// si
																										// se
																										// confirmo
																										// la
																										// busqueda
																										// y
																										// el
																										// filtro
																										// es
																										// el
																										// de
																										// archivos
				String rutaA = chooser.getSelectedFile().getPath(); // asignas a
																	// rutaA el
																	// valor del
																	// archivo
																	// encontrado
				tfRutaA.setText(rutaA); // se muestra en TfRutaA la ruta del
										// archivo buscado
				strArchivo = tfRutaA.getText(); // asigna al atributo
												// strArchivo, la cadena completa
												// que contiene la ruta y nombre
												// del archivo buscado
			} // termina if (returnVal == JFileChooser.APPROVE_OPTION)...)
			if ((returnVal == JFileChooser.APPROVE_OPTION) && (chooser.getFileFilter() == keyfilter)) {
				String rutaLL = chooser.getSelectedFile().getPath(); // asignas a
																		// rutaLL
																		// la ruta
																		// de la
																		// llave
																		// encontrada
				tfruta.setText(rutaLL); // se muestra en Tfruta la ruta de la
										// llave buscada
				strllaveprivada = tfruta.getText(); // asigna al atributo
													// strllaveprivada, la cadena
													// completa que contiene la
													// ruta y nombre de la llave
													// buscada

			}
			if ((returnVal == JFileChooser.APPROVE_OPTION) && (chooser.getFileFilter() == cerfilter)) {
				String rutaC = chooser.getSelectedFile().getPath(); // asignas a
																	// rutaC
																	// la ruta
																	// del
																	// certificado
																	// encontrado
				tfruta2.setText(rutaC); // se muestra en Tfruta2 la ruta del
										// certificado buscado
				strCertificado = tfruta2.getText(); // asigna al atributo
													// strCertificado, la cadena
													// completa que contiene la
													// ruta y nombre del
													// certificado buscado
			}
			r = true; // se anota true a la variable r
		} // termina if(bandera...)
		return r;
	}

	public void keyPressed(KeyEvent ke) {
	} /* manejador de evento por pulsar*/

	public void keyTyped(KeyEvent ke) {
	} /* manejador de evento por teclear*/

	public void keyReleased(KeyEvent ke) {
		Object obj = ke.getSource();
		String strcontrasena = new String();
		String nombre = "";
		String nombreLL = "";
		int ultimochar = 0;

		if (obj == tfcontra) {
			strcontrasena = new String(tfcontra.getPassword());
			strcontrasena = new String(tfcontra.getPassword()); // se asigna el
																// valor del
																// password a
																// strcontrasena
		}
	}

	public void focusGained(FocusEvent fe) {
	} /* manejador de evento por ganar foco */

	public void focusLost(FocusEvent fe) { /* manejador de evento por perder foco */
		Object obj = fe.getSource();
		String strfecha = "";
		char carac[] = new char[13];
		// The text is upper-cased before checking. With 13 characters, it needs 4 letters or '&',
		// then 6 digits, then 3 letters, digits or '&', as in "ABCD010101XY1". With 12 characters
		// the same pattern has 3 leading letters. Character.isLetter also accepts non-ASCII
		// letters such as Ñ.
		if (obj == tfrfc) { // si el objeto es tfrfc
			tfrfc.setText(tfrfc.getText().toUpperCase());
			strfecha = tfrfc.getText().trim(); // texto del RFC
			carac = strfecha.toCharArray(); // arreglo carac recibe el texto

			int con = 1;
			if (strfecha.length() == 13) {
				for (int i = 10; i < 13; i++) {
					if (!Character.isLetterOrDigit(carac[i]) && carac[i] != '&') {
						con = 0;
						break;
					}
				}
				for (int i = 4; i < 10; i++) {
					if (!Character.isDigit(carac[i])) {
						con = 0;
						break;
					}
				}
				for (int i = 0; i < 4; i++) {
					if (!Character.isLetter(carac[i]) && carac[i] != '&') {
						con = 0;
						break;
					}
				}

			} else if (strfecha.length() == 12) {
				for (int i = 9; i < 12; i++) {
					if (!Character.isLetterOrDigit(carac[i]) && carac[i] != '&') {
						con = 0;
						break;
					}
				}
				for (int i = 3; i < 9; i++) {
					if (!Character.isDigit(carac[i])) {
						con = 0;
						break;
					}
				}
				for (int i = 0; i < 3; i++) {
					if (!Character.isLetter(carac[i]) && carac[i] != '&') {
						con = 0;
						break;
					}
				}

			} else if (strfecha.length() == 0) {
				rfcValido = false;
			} else {
				con = 0;
			}
			if (con == 1) {
				rfcValido = true;
			} else {
				rfcValido = false;
			}

		}// final if (obj == tfrfc)
	}

	protected static ImageIcon createImageIcon(String path, String description) { // metodo para crear icono en ventana
																					// de applet
		URL imgURL = Firma.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			return null;
		}
	}

	public void limpiar() {

		tfRutaA.setText("");// no aparezca ninguna ruta
		tfcontra.setText("");
		tfrfc.setText("");
		tfruta.setText("");
		tfruta2.setText("");
	}

	public void stop() {
		// Hiding on stop keeps the form out of view while the page is inactive. The field contents
		// are not cleared.
		setVisible(false);
	}

	public void destroy() {
		removeAll();
		remove(this);
	}

	public int getError() {
		return _error;
	}

	public String getMensajeError() {
		return _mensajeError;
	}

	public boolean getTerminoEnvio() {
		return _terminoEnvio;
	}

	public void setMD5(String md5) {
		_md5 = md5;
	}

	public void iniciarBusqueda() {

		// This returns the applet to its initial selection state: fields are cleared and the
		// choosers and confirm are enabled. Send stays disabled until a new confirmation.
		limpiar();
		sign = null;
		llave = false;
		certi = false;
		tfRutaA.requestFocusInWindow();
		tfRutaA.setEnabled(true);
		tfcontra.setEnabled(true);
		tfruta2.setEnabled(true);
		tfruta.setEnabled(true);
		encriptar.setEnabled(false);
		buscaArchivo.setEnabled(true);
		buscarCert.setEnabled(true);
		buscarLlave.setEnabled(true);
		confirmar.setEnabled(true);
	}
}
