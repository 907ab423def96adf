package com.welrira.truempg;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import rcaller.RCaller;

/**
 * A panel bound to one testSessionID. getParameters reads that session's rows and fits an
 * exponential CO2 model in R.
 */
class TestSession extends JPanel {
    private long testSessionID;

    // Inner class used to run an R command in the background with a timeout.
    private class RSwingWorker extends SwingWorker<String, String> {
        private RCaller rcaller;
        private String retVal;

        public RSwingWorker(RCaller rcaller, String retVal) {
            this.rcaller = rcaller;
            this.retVal = retVal;
        }

        @Override
        protected String doInBackground() throws Exception {
            rcaller.runAndReturnResult(retVal);
            return "Success";
        }
    }

    /**
     * Returns 13 values in this order: p1, p2, p3, p4, R-squared, the sums of positive and
     * negative accelerations, the sums of positive and negative inclinations, then the four
     * averages in the same order. Throws if there is no data, no Rscript path, a database error or
     * a timeout.
     */
    private Vector<Float> getParameters() throws Exception {
        float p1=0.0f;
        float p2=0.0f;
        float p3=0.0f;
        float p4=0.0f;
        float sumPositiveAccelerations=0.0f;
        float sumNegativeAccelerations=0.0f;
        float sumPositiveInclinations=0.0f;
        float sumNegativeInclinations=0.0f;

        Vector<Float> HVect=new Vector();
        Vector<Float> SVect=new Vector();
        Vector<Float> AVect=new Vector();
        Vector<Float> CVect=new Vector();

        ResultSet rs;
        int numDataRows = 0;
        int numDataRowsHA = 0;

        String query =
                " select Inclination,"
                + "        VehicleSpeedFromComputer,"
                + "        VehicleSpeedFromGPS,"
                + "        Acceleration,"
                + "        InstantaneousCO2Emmissions,"
                + "        VehicleSpeedFromGPSBlank "
                + "from   tblTestSessionData "
                + "where  TestSessionID = " + testSessionID;

        try {
            rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                float H = rs.getFloat(1);
                float vehicleSpeedFromComputer = rs.getFloat(2);
                float vehicleSpeedFromGPS = rs.getFloat(3);
                float A = rs.getFloat(4);
                float C = rs.getFloat(5);
                String vehicleSpeedFromGPSBlank = rs.getString(6);
                float S;
                // A blank-GPS flag of exactly "T" takes the speed from the vehicle computer; null
                // or any other value keeps the GPS speed.
                if (vehicleSpeedFromGPSBlank != null && vehicleSpeedFromGPSBlank.equals("T")) {
                    S = vehicleSpeedFromComputer;
                } else {
                    S = vehicleSpeedFromGPS;
                }

                // Used for averages
                if (H >= 0) {
                    sumPositiveInclinations += H;
                } else {
                    sumNegativeInclinations += H;
                }
                if (A >= 0) {
                    sumPositiveAccelerations += A;
                } else {
                    sumNegativeAccelerations += A;
                }
                numDataRowsHA++;

                // Skip when inclination (H), speed (S), acceleration (A) or CO2 (C) is zero
                if (H == 0 || S == 0 || A == 0 || C == 0) {
                    continue;
                }

                HVect.addElement(new Float(H));
                SVect.addElement(new Float(S));
                AVect.addElement(new Float(A));
                CVect.addElement(new Float(C));
                numDataRows++;
            }
            rs.close();
        } catch (SQLException ex) {
            // Re-throw the exception to the calling routine
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // Only rows that survived the zero filter count here, so a session whose every row has a
        // zero in H, S, A or C stops with "No data found" even though the sums and averages have
        // data.
        if (numDataRows == 0) {
            throw new Exception("No data found");
        }

        // Run the analysis in R
        if(Params.rScript==null || Params.rScript.equals("")) {
            throw new Exception("No Rscript path found in definition file");
        }
        RCaller rcaller=new RCaller();
        rcaller.setRscriptExecutable(Params.rScript);
        rcaller.cleanRCode();

        // The four vectors always have the same length, since they are only filled together after
        // the zero filter.
        double[] h=new double[HVect.size()];
        double[] s=new double[SVect.size()];
        double[] a=new double[AVect.size()];
        double[] c=new double[CVect.size()];

        for(int i=0;i<HVect.size();i++) {
            h[i]=new Double(HVect.elementAt(i));
        }
        for(int i=0;i<SVect.size();i++) {
            s[i]=new Double(SVect.elementAt(i));
        }
        for(int i=0;i<AVect.size();i++) {
            a[i]=new Double(AVect.elementAt(i));
        }
        for(int i=0;i<CVect.size();i++) {
            c[i]=new Double(CVect.elementAt(i));
        }

        rcaller.addDoubleArray("h", h);
        rcaller.addDoubleArray("s", s);
        rcaller.addDoubleArray("a", a);
        rcaller.addDoubleArray("c", c);
        rcaller.addRCode("ols1<-nls(c~exp(p1+p2*h+p3*s+p4*a),start=list(p1=0,p2=0,p3=0,p4=0))");
        rcaller.addRCode("ols<-summary(ols1)");

        // Need to set a timeout to this run. If a timeout happens an Exception is thrown.
        try {
            // get() waits up to 30 seconds. If R fails, the failure comes back as an
            // ExecutionException, which is passed on as is. On a timeout the worker is not
            // cancelled.
            RSwingWorker rSwingWorker = new RSwingWorker(rcaller, "ols");
            rSwingWorker.execute(); // Start the execution in a separate thread
            rSwingWorker.get(30L, TimeUnit.SECONDS); // Wait max 30 seconds for a return call
        } catch(TimeoutException tex) {
            throw new Exception("Call to R timed-out");
        }

        // Extract the parameters (p1, p2, p3, p4) from the returned XML file
        Vector<Float> parameters=extractParameters(rcaller.getParser().getXMLFileAsString());
        // These steps reuse ols and c from the script built above, so the R code added earlier has
        // to stay in place. R-squared is 1 - RSS/TSS: residual sum 2 and total sum 8 give 0.75.
        rcaller.addRCode("RSS.p<-sum(residuals(ols)^2)");
        rcaller.addRCode("TSS<-sum((c-mean(c))^2)");
        rcaller.addRCode("r.squared<-1-(RSS.p/TSS)");
        rcaller.addRCode("LIST.rsq<-r.squared");
        // Need to set a timeout to this run. If a timeout happens an Exception is thrown.
        try {
            RSwingWorker rSwingWorker = new RSwingWorker(rcaller, "LIST.rsq");
            rSwingWorker.execute(); // Start the execution in a separate thread
            rSwingWorker.get(30L, TimeUnit.SECONDS); // Wait max 30 seconds for a return call
        } catch(TimeoutException tex) {
            throw new Exception("Call to R timed-out");
        }

        float rSquared=extractRSquared(rcaller.getParser().getXMLFileAsString());
        parameters.addElement(new Float(rSquared));

        // Divides by every row read, not only the rows sent to R, so each average is that sign's
        // sum spread over the whole session. Example: accelerations 2, -1, 0, 3 give a positive
        // sum of 5 over 4 rows, avgPositiveAccelerations 1.25. numDataRowsHA is at least
        // numDataRows, which was checked above to be non-zero.
        float avgPositiveAccelerations = sumPositiveAccelerations / numDataRowsHA;
        float avgNegativeAccelerations = sumNegativeAccelerations / numDataRowsHA;
        float avgPositiveInclinations = sumPositiveInclinations / numDataRowsHA;
        float avgNegativeInclinations = sumNegativeInclinations / numDataRowsHA;

        parameters.addElement(new Float(sumPositiveAccelerations));
        parameters.addElement(new Float(sumNegativeAccelerations));
        parameters.addElement(new Float(sumPositiveInclinations));
        parameters.addElement(new Float(sumNegativeInclinations));
        parameters.addElement(new Float(avgPositiveAccelerations));
        parameters.addElement(new Float(avgNegativeAccelerations));
        parameters.addElement(new Float(avgPositiveInclinations));
        parameters.addElement(new Float(avgNegativeInclinations));

        return parameters;
    }

    /**
     * Reads the values of the "coefficients" variable in document order as p1 to p4. Values past
     * the fourth are ignored. A missing coefficient, or an XML parse error, which is only printed,
     * leaves that value at 0.
     */
    private Vector<Float> extractParameters(String xmlString) throws Exception {
        float p1=0.0f;
        float p2=0.0f;
        float p3=0.0f;
        float p4=0.0f;

        // Parse the returned XML string and extract the coefficients p1, p2, p3 and p4
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Use a StringReader to convert the XML string into a Reader
            InputSource is=new InputSource();
            is.setCharacterStream(new StringReader(xmlString));

            Document document=db.parse(is);
            document.getDocumentElement().normalize();
            NodeList nodeList=document.getElementsByTagName("variable");
            for(int i=0;i<nodeList.getLength();i++) {
                Element element=(Element)nodeList.item(i);
                if(element.getAttribute("name").equals("coefficients")) {
                    // Found coefficients
                    NodeList coefficientList=element.getElementsByTagName("value");
                    for(int j=0;j<coefficientList.getLength();j++) {
                        // Throws a NullPointerException if a value element is empty, and a
                        // NumberFormatException if its text is not a number. Neither is caught
                        // here.
                        String coefficientValue=coefficientList.item(j).getFirstChild().getNodeValue();
                        if(j==0) p1=Float.parseFloat(coefficientValue);
                        if(j==1) p2=Float.parseFloat(coefficientValue);
                        if(j==2) p3=Float.parseFloat(coefficientValue);
                        if(j==3) p4=Float.parseFloat(coefficientValue);
                    }
                }
            }
        } catch(SAXParseException err) {
            System.out.println("\n** Parsing error, line " + err.getLineNumber() + ", uri " + err.getSystemId());
            System.out.println("   " + err.getMessage());
            Exception x = err;
            if (err.getException() != null) {
                x = err.getException();
            }
            x.printStackTrace();
        } catch(SAXException e) {
            Exception  x = e;
            if (e.getException() != null) {
                x = e.getException();
            }
            x.printStackTrace();
        } catch(ParserConfigurationException pce) {
            pce.printStackTrace();
        }
        Vector<Float> parameters=new Vector();
        parameters.addElement(new Float(p1));
        parameters.addElement(new Float(p2));
        parameters.addElement(new Float(p3));
        parameters.addElement(new Float(p4));
        return parameters;
    }

    /**
     * Takes the first value of the "LIST.rsq" variable. If it is missing or the XML cannot be
     * parsed, it returns 0.
     */
    private float extractRSquared(String xmlString) throws Exception {
        float rSquared=0.0f;
        // Parse the returned XML string and extract the LIST.rsq element
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Use a StringReader to convert the XML string into a Reader
            InputSource is=new InputSource();
            is.setCharacterStream(new StringReader(xmlString));

            Document document=db.parse(is);
            document.getDocumentElement().normalize();
            NodeList nodeList=document.getElementsByTagName("variable");
            for(int i=0;i<nodeList.getLength();i++) {
                Element element=(Element)nodeList.item(i);
                if(element.getAttribute("name").equals("LIST.rsq")) {
                    // Found LIST.rsq
                    NodeList coefficientList=element.getElementsByTagName("value");
                    for(int j=0;j<coefficientList.getLength();j++) {
                        String coefficientValue=coefficientList.item(j).getFirstChild().getNodeValue();
                        if(j==0) rSquared=Float.parseFloat(coefficientValue);
                    }
                }
            }
        } catch(SAXParseException spe) {
            System.out.println("\n** Parsing error, line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
            System.out.println("   " + spe.getMessage());
            Exception x = spe;
            if (spe.getException() != null) {
                x = spe.getException();
            }
            x.printStackTrace();
        } catch(SAXException sxe) {
            Exception x = sxe;
            if (sxe.getException() != null) {
                x = sxe.getException();
            }
            x.printStackTrace();
        } catch(ParserConfigurationException pce) {
            pce.printStackTrace();
        }
        return rSquared;
    }
}
