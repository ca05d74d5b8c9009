/*
 * Wraps one JFileChooser so a Firma window can ask the user for files or directories. Callers set
 * options (initial path, filter, multiple selection, show-all) and then call seleccionArchivo or
 * seleccionDirectorio, which block on the dialog and leave results in fields read through getters.
 * With one selection the name, full path and folder are stored; with several, each item becomes a
 * three-string Vector appended to archivos. Error and Mensaje report an item of the wrong kind,
 * and Cancelado reports a dismissed dialog or an empty multiple selection.
 */
import java.awt.Dimension;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;

public class Seleccion {

    private static final String versionHarvest = "drversion = @(#) 0 : 0 : Seleccion.java";

    /**
     * The owner becomes the dialog's parent; the title is applied in configuraFileChooser.
     */
    public Seleccion(Firma propietario, String Titulo) {
        this.propietario = propietario;
        this.TituloVentana = Titulo;
    }

    /**
     * Leaves owner and title null, so the dialog has no parent and no title.
     */
    public Seleccion() {
    }

    /**
     * Clears the single-selection results and Cancelado; archivos keeps growing across calls.
     */
    public void seleccionArchivo() {
        // Configuration runs before the reset, so the current filter and initial path apply to
        // this dialog.
        this.configuraFileChooser();

        NombArchivo = "";
        RutaArchivo = "";
        RutaNombArchivo = "";
        Error = false;
        Mensaje = null;
        Cancelado = false;

        jSelec.setMultiSelectionEnabled(MultipleSeleccion);

        jSelec.setDialogType(JFileChooser.CUSTOM_DIALOG);
        jSelec.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jSelec.setApproveButtonToolTipText("Acepta selección");

        // "Seleccionar" is the approve button text; the call blocks until the dialog closes.
        int i = jSelec.showDialog(propietario, "Seleccionar");

        if (i == JFileChooser.APPROVE_OPTION) {

            if (MultipleSeleccion) {
                File[] files = jSelec.getSelectedFiles();

                // The return code in i is no longer needed, so i is reused as the loop index.
                for (i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {

                        detalle = null;
                        // A fresh Vector per item keeps each entry in archivos separate.
                        detalle = new Vector(1, 1);

                        detalle.add(files[i].getAbsoluteFile().getName().toString());
                        detalle.add(files[i].getAbsolutePath().toString());
                        // Third entry is the file's full path plus a separator, e.g.
                        // "/datos/a.txt" becomes "/datos/a.txt/".
                        detalle.add(files[i].getAbsolutePath().toString() + File.separator);

                        archivos.add(detalle);

                    } else {
                        Error = true;
                        Mensaje = "No es válido el archivo: " + files[i].getAbsoluteFile().getName().toString();
                        // Items accepted before the invalid one stay in archivos; later ones are
                        // not examined.
                        break;
                    }
                }
                // An empty multiple selection counts as cancellation, not as an error.
                if (files.length == 0) {
                    Cancelado = true;
                }
            } else {
                if (jSelec.getSelectedFile().isFile()) {
                    NombArchivo = jSelec.getSelectedFile().getAbsoluteFile().getName();
                    RutaNombArchivo = jSelec.getSelectedFile().getAbsolutePath();
                    // Uses the chooser's current directory, which need not be the folder shown in
                    // RutaNombArchivo.
                    RutaArchivo = jSelec.getCurrentDirectory().getAbsolutePath() + File.separator;
                } else {
                    Error = true;
                    Mensaje = "No es válido el archivo: " + jSelec.getSelectedFile().getName().toString();
                }
            }
        } else if ((i == JFileChooser.CANCEL_OPTION) || (i == JFileChooser.ERROR_OPTION)) {
            Cancelado = true;
        }
    }

    /**
     * Same flow as seleccionArchivo but accepts only directories and uses an open dialog; multiple
     * results are also appended to archivos.
     */
    public void seleccionDirectorio() {
        this.configuraFileChooser();

        NombArchivo = "";
        RutaArchivo = "";
        RutaNombArchivo = "";
        Error = false;
        Mensaje = null;
        Cancelado = false;

        jSelec.setMultiSelectionEnabled(MultipleSeleccion);

        jSelec.setDialogType(JFileChooser.OPEN_DIALOG);
        jSelec.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jSelec.setApproveButtonToolTipText("Acepta selección");

        int i = jSelec.showDialog(propietario, "Seleccionar");

        if (i == JFileChooser.APPROVE_OPTION) {

            if (MultipleSeleccion) {
                File[] files = jSelec.getSelectedFiles();

                for (i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {

                        detalle = null;
                        detalle = new Vector(1, 1);

                        detalle.add(files[i].getAbsoluteFile().getName().toString());
                        detalle.add(files[i].getAbsolutePath().toString());
                        detalle.add(files[i].getAbsolutePath().toString() + File.separator);

                        archivos.add(detalle);

                    } else {
                        Error = true;
                        Mensaje = "No es válido el archivo: " + files[i].getAbsoluteFile().getName().toString();
                        break;
                    }
                }
                if (files.length == 0) {
                    Cancelado = true;
                }
            } else {


                if (jSelec.getSelectedFile().isDirectory()) {
                    NombArchivo = jSelec.getSelectedFile().getAbsoluteFile().getName();
                    RutaNombArchivo = jSelec.getSelectedFile().getAbsolutePath();
                    // For a chosen directory this is usually its parent folder, since the chooser
                    // stays in the folder that was being browsed.
                    RutaArchivo = jSelec.getCurrentDirectory().getAbsolutePath() + File.separator;
                } else {
                    Error = true;
                    Mensaje = "No es válido el archivo: " + jSelec.getSelectedFile().getName().toString();
                }
            }
        } else if ((i == JFileChooser.CANCEL_OPTION) || (i == JFileChooser.ERROR_OPTION)) {
            Cancelado = true;
        }
    }

    private void configuraFileChooser() {
        // A blank initial path falls back to the working directory and is stored, so later calls
        // start there too.
        if (RutaInicial.trim().equals("")) {
            RutaInicial = System.getProperty("user.dir");
        }

        rDir = new File(RutaInicial);
        // Whether the "all files" choice is offered follows VerTodosLosArchivos.
        jSelec.setAcceptAllFileFilterUsed(VerTodosLosArchivos);

        if (filtro != null) {
            jSelec.addChoosableFileFilter(filtro);
        }

        jSelec.setCurrentDirectory(rDir);
        jSelec.setDialogTitle(TituloVentana);
        // Fixed 650 by 400 preferred size on every call.
        jSelec.setPreferredSize(new Dimension(650, 400));
    }

    /**
     * Only stored and returned by getArchivo; the selection methods do not read or change it.
     */
    public void setArchivos(File[] Arch) {
        arch = Arch;
    }

    public void setRutaInicial(String RutInic) {
        RutaInicial = RutInic;
    }

    /**
     * A non-empty extension with a non-empty description uses the two-argument filter, with a null
     * description the one-argument filter; an empty description matches neither branch and leaves
     * the previous filter in place.
     */
    public void setExtensionArchivo(String Extension, String Descripcion) {
        if ((Extension != null) && (Extension.length() > 0)) {
            if ((Descripcion != null) && (Descripcion.length() > 0)) {
                filtro = new Filtros(Extension, Descripcion);
            } else if ((Extension != null) && (Extension.length() > 0) && (Descripcion == null)) {
                filtro = new Filtros(Extension);
            }
        }
    }

    /**
     * Same branching as setExtensionArchivo but for several extensions; an empty description again
     * leaves the filter unchanged.
     */
    public void setExtensionesArchivos(String[] Extension, String Descripcion) {
        if ((Extension != null) && (Extension.length > 0)) {
            if ((Descripcion != null) && (Descripcion.length() > 0)) {
                filtro = new Filtros(Extension, Descripcion);
            } else if ((Extension != null) && (Extension.length > 0) && (Descripcion == null)) {
                filtro = new Filtros(Extension);
            }
        }
    }

    public void setDescripcion(String Descripcion) {
        if (Descripcion != null) {
            filtro = new Filtros(Descripcion, 0);
        }
    }

    /**
     * The name is only checked for being non-empty; it is not passed to the filter.
     */
    public void setArchivo(String Nombre) {
        if ((Nombre != null) && (Nombre.length() > 0)) {
            filtro = new Filtros();
        }
    }

    public void setVerTodosLosArchivos(boolean VerTodosLosArchivos) {
        this.VerTodosLosArchivos = VerTodosLosArchivos;
    }

    public void setMultipleSeleccion(boolean MultipleSeleccion) {
        this.MultipleSeleccion = MultipleSeleccion;
    }

    public File[] getArchivo() {
        return arch;
    }

    public boolean getCancelado() {
        return Cancelado;
    }

    public String getRutaArchivo() {
        return RutaArchivo;
    }

    public String getNombreArchivo() {
        return NombArchivo;
    }

    public String getRutaNombreArchivo() {
        return RutaNombArchivo;
    }

    public boolean getError() {
        return Error;
    }

    public String getMensaje() {
        return Mensaje;
    }

    /**
     * Returns the live Vector that both selection methods append to.
     */
    public Vector getArchivos() {
        return this.archivos;
    }

    public boolean getMultipleSeleccion() {
        return this.MultipleSeleccion;
    }
    private String RutaInicial = "";
    private String NombArchivo = "";
    private String RutaArchivo = "";
    private String RutaNombArchivo = "";
    private boolean MultipleSeleccion = false;
    private Vector archivos = new Vector(1, 1);
    private Vector detalle;
    private File[] arch;
    private Filtros filtro = null;
    private String TituloVentana;
    private boolean Cancelado = false;
    private Firma propietario;
    private JFileChooser jSelec = new JFileChooser();
    private File rDir;
    private String Mensaje = null;
    private boolean Error = false;
    private boolean VerTodosLosArchivos = false;
}
