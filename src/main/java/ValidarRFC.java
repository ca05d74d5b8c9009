/**
 * Checks the fixed-position layout of an RFC. Person type 1 expects 13 characters, type 2 expects
 * 12, and type 3 tries both, succeeding if either layout passes. Each check writes its failure
 * text to mensaje.
 */
public class ValidarRFC
{
	private final static String versionHarvest = "drversion = @(#) 0 : 0 : ValidarRFC.java";
	private String rfc;
	private byte tipoPersona;
	private String mensaje;

	public ValidarRFC()
	{
		// Default type 3 means both the 13-character and 12-character layouts are tried.
		this("", (byte)3);
	}

	public ValidarRFC(String rfc)
	{
		// A null RFC is mapped to an empty string here because the next constructor calls trim()
		// and would otherwise throw NullPointerException.
		this(rfc == null ? "" : rfc, (byte)3);
	}

	public ValidarRFC(String rfc, byte tipoPersona)
	{
		// The RFC is trimmed and upper-cased once, so every later check sees upper-case letters
		// only.
		this.rfc = rfc.trim().toUpperCase();
		this.tipoPersona = tipoPersona;
		this.mensaje = "";
	}

	public void setRFC(String rfc)
	{
		// Unlike the one-argument constructor, this does not guard against null; trim() throws
		// NullPointerException on it.
		this.rfc = rfc.trim().toUpperCase();
	}

	public String getRFC()
	{
		return(this.rfc);
	}

	public void setTipoPersona(byte tipoPersona)
	{
		this.tipoPersona = tipoPersona;
	}

	public byte getTipoPersona()
	{
		return(this.tipoPersona);
	}

	/**
	 * With type 3 both branches run, so this can be non-empty even when validation returned true.
	 * Go by the return value.
	 */
	public String getMensaje()
	{
		return(mensaje);
	}

	public void setMensaje(String mensaje)
	{
		this.mensaje = mensaje;
	}

	/**
	 * Length 10 (13 minus the three-character tail) or length 9 (12 minus it) gets "AB1" appended.
	 * For example, "ABCD800101" becomes "ABCD800101AB1". A, B and 1 pass the homoclave and
	 * verifier checks, so only the name and date are really judged.
	 */
	public boolean validarRFCSinHomoclave(String pucAccion)
	{
		String rfcAValidar;

		//Si Solo se validó el nombre con el RFC, se agregan las 3 posiciones de la homoclave (AB1) para que se valide el resto del RFC
		if ((rfc.length() == 9) || (rfc.length() == 10))
			rfcAValidar = rfc + "AB1";
		else
			rfcAValidar = rfc;

		return(validarRFC(rfcAValidar, pucAccion));
	}

	public boolean validarRFCCompleto(String pucAccion)
	{
		return(validarRFC(rfc, pucAccion));
	}

	/**
	 * The checks are nested so that the first failure stops the chain and its message is the one
	 * kept. The digit-only checks on year, month and day must pass before Integer.parseInt runs,
	 * or parsing would throw NumberFormatException.
	 */
	private boolean validarRFC(String rfc, String pucAccion)
	{
		int cuenta = 0;
		int resultadoFisica = 0;
		int resultadoMoral = 0;

		//Limpiar Campo Mensaje.
		this.mensaje = "";

		//Si el RFC es de persona Física, se valida todo el RFC, si es válido se marca con un 1.
		if ((this.tipoPersona == 1) || (this.tipoPersona == 3))
		{
			if (rfc.length() == 13)
			{
				String abreviatura = rfc.substring(0, 4);
				String anio = rfc.substring(4, 6);
				String mes = rfc.substring(6, 8);
				String dia = rfc.substring(8, 10);
				String homoclave = rfc.substring(10, 12);
				String digitoVerificador = rfc.substring(12, 13);

				// Both substring layouts are fixed width, so each part passed on is never empty
				// and the per-character loops always run at least once.
				resultadoFisica = 0;
				if (validaAbreviatura(abreviatura, pucAccion))				//La validación de la abreviatura del nombre es correcta.
					if (validaAnio(anio, pucAccion))						//La validación del año es correcta.
						if (validaMes(mes, pucAccion))						//La validación del mes es correcta.
							if (validaDia(dia, pucAccion))					//La validación del día es correcta.
								if (validaFecha(Integer.parseInt(anio), Integer.parseInt(mes), Integer.parseInt(dia), pucAccion))
									if (validaHomoclave(homoclave, pucAccion))				//La validación de la homoclave es correcta.
										if (validaDigitoVerificador(digitoVerificador, pucAccion))	//La validación del digito verificador es correcta.
											resultadoFisica = 1;
			}
			else
				this.mensaje = "El RFC tiene un formato inválido.";
		}

		//Si el RFC es de persona Moral, se valida todo el RFC, si es válido se marca con un 1.
		if ((this.tipoPersona == 2) || (this.tipoPersona == 3))
		{
			// This runs even after a successful 13-character check under type 3, and may overwrite
			// mensaje.
			if (rfc.length() == 12) 
			{
				String abreviatura = rfc.substring(0, 3);
				String anio = rfc.substring(3, 5);
				String mes = rfc.substring(5, 7);
				String dia = rfc.substring(7, 9);
				String homoclave = rfc.substring(9, 11);
				String digitoVerificador = rfc.substring(11, 12);

				resultadoMoral = 0;
				if (validaAbreviatura(abreviatura, pucAccion))				//La validación de la abreviatura del nombre es correcta.
					if (validaAnio(anio, pucAccion))						//La validación del año es correcta.
						if (validaMes(mes, pucAccion))						//La validación del mes es correcta.
							if (validaDia(dia, pucAccion))						//La validación del día es correcta.
								if (validaFecha(Integer.parseInt(anio), Integer.parseInt(mes), Integer.parseInt(dia), pucAccion))
									if (validaHomoclave(homoclave, pucAccion))				//La validación de la homoclave es correcta.
										if (validaDigitoVerificador(digitoVerificador, pucAccion))	//La validación del digito verificador es correcta.
											resultadoMoral = 1;
			}
			else 
				this.mensaje = "El RFC tiene un formato inválido.";
		}

		//Si el RFC resulto ser incorrecto se regresa false, de otro modo se indica que fué correcto el RFC.
		if ((resultadoFisica == 0) && (resultadoMoral == 0))
			return(false);
		else
			return(true);
	}

	/**
	 * Character.isLetter accepts any Unicode letter, including Ñ. '&' is allowed explicitly.
	 */
	private boolean validaAbreviatura(String abreviatura, String pucAccion)
	{
		boolean resultado = false;
		int cuenta = 0;

		//Validar cada caracter ingresado en el campo.
		while (cuenta < abreviatura.length()) 
		{
			//Si el caracter es una letra válida o un "&", se procede a revisar siguiente.
			if ((Character.isLetter(abreviatura.charAt(cuenta))) || (abreviatura.charAt(cuenta) == '&'))
			{
				resultado = true;
				cuenta++;
			}
			else
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC tiene un formato inválido, en cada una de las tres primeras posiciones debe haber una letra, un & o una Ñ. (" + abreviatura + ")";
				else
					this.mensaje = "Carácter no válido en la abreviatura del nombre. (" + abreviatura + ")";

				// Stop at the first bad character so the message names this field.
				resultado = false;
				break;
			}
		}
		return(resultado);
	}

	/**
	 * Character.isDigit also accepts non-ASCII Unicode digits. Integer.parseInt later parses those
	 * too.
	 */
	private boolean validaAnio(String anio, String pucAccion)
	{
		boolean resultado = false;
		int cuenta = 0;
		//Validar cada caracter ingresado en el campo.
		while(cuenta < anio.length()) 
		{
			//Si el caracter es un número se procede a revisar siguiente.
			if (Character.isDigit(anio.charAt(cuenta)))
			{
				resultado = true;
				cuenta++;
			}
			else
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 4 a 5 debe haber un número de año válido. (" + anio + ")";
				else
					this.mensaje = "Carácter no válido en los dígitos que representan el año. (" + anio + ")";
				resultado = false;
				break;
			}
		}
		return(resultado);
	}

	private boolean validaMes(String mes, String pucAccion)
	{
		boolean resultado = false;
		int cuenta = 0;

		//Validar cada caracter ingresado en el campo.
		while(cuenta < mes.length()) 
		{
			//Si el caracter es un número se procede a revisar siguiente.
			if (Character.isDigit(mes.charAt(cuenta)))
			{
				resultado = true;
				cuenta++;
			}
			else
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 6 a 7 debe haber un número de mes válido. (" + mes + ")";
				else
					this.mensaje = "Carácter no válido en los dígitos que representan el mes. (" + mes + ")";
				resultado = false;
				break;
			}
		}

		//Validar que las primeras 2 posiciones este entre 1 y 12.
		if (resultado)
		{
			// Parsing is safe here only because the loop above confirmed every character is a
			// digit.
			if ((Integer.parseInt(mes) < 1) || (Integer.parseInt(mes) > 12))
			{
				//Dar de Alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 6 a 7 debe haber un número de mes válido. (" + mes + ")";
				else
					this.mensaje = "El número que representa al mes debe de estar entre 1 y 12. (" + mes + ")";
				resultado = false;
			}
		}
		return(resultado);
	}

	private boolean validaDia(String dia, String pucAccion)
	{
		boolean resultado = false;
		int cuenta = 0;

		//Validar cada caracter ingresado en el campo.
		while(cuenta < dia.length()) 
		{
			//Si el caracter es un número se procede a revisar siguiente.
			if (Character.isDigit(dia.charAt(cuenta)))
			{
				resultado = true;
				cuenta++;
			}
			else
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 8 a 9 debe haber un número de día válido. (" + dia + ")";
				else
					this.mensaje = "Carácter no válido en los dígitos que representan el día. (" + dia + ")";
				resultado = false;
				break;
			}
		}

		//Validar que las primeras 2 posiciones este entre 1 y 31.
		if (resultado)
		{
			if ((Integer.parseInt(dia) < 1) || (Integer.parseInt(dia) > 31))
			{
				//Dar de Alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de Registro.
					this.mensaje = "En el Registro, el RFC no es válido: en las posiciones 8 a 9 debe haber un número de día válido. (" + dia + ")";
				else
					this.mensaje = "El número que representa el día debe de estar entre 1 y 31. (" + dia + ")";

				resultado = false;
			}
		}
		return(resultado);
	}

	/**
	 * Letters and digits are accepted, except 'O' and '0'.
	 */
	private boolean validaHomoclave(String homoClave, String pucAccion)
	{
		boolean resultado = false;
		int cuenta = 0;

		//Validar cada caracter ingresado en el campo.
		while(cuenta < homoClave.length())
		{
			//Si el caracter es una letra válida o un número se procede a revisar siguiente.
			if ((Character.isLetter(homoClave.charAt(cuenta))) || (Character.isDigit(homoClave.charAt(cuenta))))
			{
				//Revisa que exista la letra "O", "o" ó un 0.
				if ((homoClave.charAt(cuenta) == 'O') || (homoClave.charAt(cuenta) == 'o') || (homoClave.charAt(cuenta) == '0') )			{
					//Dar de Alta mensaje de Error.
					if (pucAccion.equals("1"))	//Cuando se cargan rfc's de Archivo.
						this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 10 y 11 sólo se permiten caracteres alfanumericos excepto cero y la letra o. (" + homoClave + ")";
					else
						this.mensaje = "El RFC no es válido: en las posiciones 10 y 11 sólo se permiten caracteres alfanumericos exepto cero y la letra o. (" + homoClave + ")";
					resultado = false;
					break;
				}
				else
				{
					resultado = true;
					cuenta++;
				}
			}
			else
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de Archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 10 y 11 sólo se permiten caracteres alfanumericos exepto cero y la letra o. (" + homoClave + ")";
				else
					this.mensaje = "Carácter no válido en la homoclave. (" + homoClave + ")";

				resultado = false;
				break;
			}
		}
		return(resultado);
	}

	/**
	 * Only a digit or the letter A passes.
	 */
	private boolean validaDigitoVerificador(String digitoVerificador, String pucAccion)
	{
		boolean resultado = false;
		int cuenta = 0;

		//Validar el caracter ingresado en el campo.
		while(cuenta < digitoVerificador.length()) 
		{
			//Si el caracter es un número, "a" ó "A" se procede a revisar siguiente.
			if ((Character.isDigit(digitoVerificador.charAt(cuenta)) || (digitoVerificador.charAt(cuenta)=='A') || (digitoVerificador.charAt(cuenta)=='a') ))
			{
				resultado = true;
				cuenta++;
			}
			else
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en el dígito verificador sólo se permiten los números del 0 al 9 o la letra A. (" + digitoVerificador + ")";
				else
					this.mensaje = "Carácter no válido en el dígito verificador. (" + digitoVerificador + ")";

				resultado = false;
				break;
			}
		}
		return(resultado);
	}

	/**
	 * The two-digit year is tried in both the 1900s and the 2000s. February 29 fails only when
	 * neither reading is a leap year. For example, "00" gives 1900 (not leap) and 2000 (leap), so
	 * 000229 is accepted.
	 */
	private boolean validaFecha(int intAnio, int intMes, int intDia, String pucAccion)
	{
		boolean resultado = false;
		int diaBisiesto1 = 0;
		int diaBisiesto2 = 0;
		int anio1900;
		int anio2000;

		//Calcular el año completo suponiendo los siglos 1900 y 2000.
		anio1900 = intAnio + 1900; 
		// The intAnio value comes from two digits, so it is 0–99 and anio1900 is always at least
		// 1900.
		anio2000 = intAnio + 2000;
		//Validar que el día esté entre 1 y 31 y que el año sea al menos 1900.
		if ((intDia >= 1 && intDia <= 31) && anio1900 >= 1900)
		{
			resultado = true;
			//Validar que cunado mes sea 1,3,5,7,8,10,12 el día sea no mayor a 31, en caso contrario se muestra mensaje de error.
			if ((intMes == 1 || intMes == 3 || intMes == 5 || intMes == 7 || intMes == 8 || intMes == 10 || intMes == 12) && intDia > 31)
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 4 a 9 la fecha no existe.";
				else
					this.mensaje = "El número que representa el día debe de estar entre 1 y 31.";

				resultado = false;
			}
			//Validar cuando mes sea 4,6,9,11 el día sea no mayor a 30, si es mayor marcar mensaje de error.
			if ((intMes == 4 || intMes == 6 || intMes == 9 || intMes == 11) && intDia > 30)
			{
				//Dar de alta mensaje de error.
				if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
					this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 4 a 9 la fecha no existe.";
				else
					this.mensaje = "El número que representa el día debe de estar entre 1 y 30.";

				resultado = false;
			}
			//Validar cuando mes sea 2 que el día no sea mayor a 29 y que el 29 solo se acepte si el año es bisiesto
			//tomándolo en el siglo 1900 o en el siglo 2000.
			if (intMes == 2 && ((intDia > 29) || ((intDia == 29) && (anio1900 % 400 != 0) && ((anio1900 % 4 != 0) || (anio1900 % 100 == 0)))))
				if (intMes == 2 && ((intDia > 29) || ((intDia == 29) && (anio2000 % 400 != 0) && ((anio2000 % 4 != 0) || (anio2000 % 100 == 0)))))
				{
					//Dar de alta mensaje de error.
					if (pucAccion.equals("1"))	//Cuando se cargan rfc's de archivo.
						this.mensaje = "En el nombre del archivo, el RFC no es válido: en las posiciones 4 a 9 la fecha no existe.";
					else
						this.mensaje = "El número que representa el día debe de estar entre 1 y 28.";

					resultado = false;
				}
		}
		return(resultado);
	}

	/**
	 * After this, getRFC returns null and either validation method throws NullPointerException
	 * until setRFC is called.
	 */
	public void dispose()
	{
		this.rfc = null;
		this.mensaje = null;
	}
}
