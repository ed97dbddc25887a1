package com.lantelio.jintegra;

import com.lantelio.spi.PropertySource;

public class PropertySourceImpl implements PropertySource {
   // The default implementation gets the property from System properties
   public String getStringProperty(String aName) {
     try {
       // A security manager may refuse the read; any failure is reported as an undefined property.
       return System.getProperty(aName);
     }
     catch (Throwable t) {
       return null;
     }
   }
}
