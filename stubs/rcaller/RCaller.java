/*
 * Stand-in for the RCaller library (not served by any package registry). It runs the real
 * Rscript: the arrays and R code added so far go into a script, followed by R code that writes
 * the named result as XML (a list's numeric elements, or a plain numeric, each as a <variable
 * name="..."> holding <value> elements in R's own order), which getParser() then returns.
 */
package rcaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class RCaller
{
	private String rscriptExecutable;
	private StringBuilder rCode = new StringBuilder();
	private Parser parser = new Parser();

	public static class Parser
	{
		private String xml = "";

		public String getXMLFileAsString()
		{
			return xml;
		}
	}

	public void setRscriptExecutable(String rscriptExecutable)
	{
		this.rscriptExecutable = rscriptExecutable;
	}

	public void cleanRCode()
	{
		rCode = new StringBuilder();
	}

	public void addDoubleArray(String name, double[] values)
	{
		StringBuilder line = new StringBuilder(name).append("<-c(");
		for (int i = 0; i < values.length; i++)
			line.append(i > 0 ? "," : "").append(Double.toString(values[i]));
		addRCode(line.append(")").toString());
	}

	public void addRCode(String code)
	{
		rCode.append(code).append('\n');
	}

	public Parser getParser()
	{
		return parser;
	}

	public void runAndReturnResult(String name) throws Exception
	{
		File script = File.createTempFile("rcaller", ".R");
		File output = File.createTempFile("rcaller", ".xml");
		try
		{
			String outputPath = output.getAbsolutePath().replace("\\", "/");
			String writer =
				".rc.out<-file(\"" + outputPath + "\",\"w\")\n" +
				"cat(\"<?xml version=\\\"1.0\\\"?>\\n<root>\\n\",file=.rc.out)\n" +
				".rc.var<-function(n,v) { cat(\"<variable name=\\\"\",n,\"\\\">\",sep=\"\",file=.rc.out); " +
				"for (x in as.vector(v)) cat(\"<value>\",format(x,digits=15),\"</value>\",sep=\"\",file=.rc.out); " +
				"cat(\"</variable>\\n\",file=.rc.out) }\n" +
				".rc.x<-get(\"" + name + "\")\n" +
				"if (is.list(.rc.x)) { for (.rc.n in names(.rc.x)) if (is.numeric(.rc.x[[.rc.n]])) .rc.var(.rc.n,.rc.x[[.rc.n]]) } " +
				"else if (is.numeric(.rc.x)) .rc.var(\"" + name + "\",.rc.x)\n" +
				"cat(\"</root>\\n\",file=.rc.out)\nclose(.rc.out)\n";
			Files.write(script.toPath(), (rCode + writer).getBytes(StandardCharsets.UTF_8));
			Process process = new ProcessBuilder(rscriptExecutable, script.getAbsolutePath()).redirectErrorStream(true).start();
			String console = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Output is read to its end first, so this wait seldom limits anything; if R is still
			// running, exitValue throws.
			process.waitFor(60, TimeUnit.SECONDS);
			if (process.exitValue() != 0)
				throw new Exception("R failed: " + console);
			parser.xml = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		}
		finally
		{
			script.delete();
			output.delete();
		}
	}
}
