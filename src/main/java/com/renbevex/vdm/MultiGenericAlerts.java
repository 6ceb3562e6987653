/*
 * Groups generic alerts, held in a two-dimensional array, under one correlator.
 */
package com.renbevex.vdm;

public class MultiGenericAlerts {

       /**
        * Non-static inner class, so each instance needs an enclosing MultiGenericAlerts.
        */
       public class GenericAlert {
            public String sourcePath;
            public String data;
            public String type;
            public String format;
            public String mark;
            public String targetPath;
       }
       public String correlator;
       public GenericAlert[][] genericAlerts;
}
