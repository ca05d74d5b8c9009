package mx.gob.dravotra.sgi.SgiCripto;

/**
 * Objeto de firma que Encripta construye; no tiene operaciones propias.
 */
public class SgiFirma
{
}
