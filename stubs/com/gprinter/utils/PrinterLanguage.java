// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/** The printer's command language. */
public enum PrinterLanguage {
    ESC, TSC, CPCL
}
