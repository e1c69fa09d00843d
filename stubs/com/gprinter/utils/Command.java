// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

/** The printer's command language, as the SDK's builders and ports name it; {@link PrinterLanguage} is its twin. */
public enum Command {
    ESC, TSC, CPCL;

    public PrinterLanguage language() {
        return PrinterLanguage.valueOf(name());
    }

    public static Command of(PrinterLanguage language) {
        return language == null ? null : valueOf(language.name());
    }
}
