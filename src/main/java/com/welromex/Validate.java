/*
 * Command-line validator that checks XML source documents against XML Schema. doValidate obtains
 * the configuration through setConfiguration and parses -keyword:value options into local lists
 * and the protected fields. It then loads schemas, either from XSD documents through a new
 * SchemaCompiler for each document or from a saved component model. Next it validates each source
 * document through processFile, which sends the document through a pipeline into a Sink. It can
 * also serialize the schema component model at the end. The run exits with status 1 when any
 * source document is invalid and with status 2 for usage errors and fatal failures.
 */
package com.welromex;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;

import org.xml.sax.InputSource;

/**
 * Command line interface for schema validation of source documents.
 *
 */

public class Validate {

    /**
     * Shared by option parsing, schema loading, loadDocument calls and processFile, and created
     * only by setConfiguration.
     */
    protected SchemaAwareConfiguration config;

    /**
     * With useURLs set, every schema and source name is resolved as a URI instead of a file path.
     */
    protected boolean useURLs = false;
	protected boolean showTime = false;
	/**
	 * processFile sends each document this many times. Nothing in this class changes the value
	 * from 1.
	 */
	protected int repeat = 1;

	/**
	 * Set by -val and applied to the configuration before any schema or document is processed.
	 */
	protected int validationMode = Validation.STRICT;
    /**
     * Set by -xsdversion and handed to every SchemaCompiler created in doValidate.
     */
    protected int xsdLanguageVersion = Configuration.XSD10;

    protected String topLevelElementName = null;

	/**
	  * Main class to run the validation
	  * @param args command line arguments
	  */

	public static void main (String args[])  throws Exception {
		new Validate().doValidate(args, " java com.welromex.Validate");
	}

	/**
	 * Set the configuration, for customization by a subclass
	 */

	protected void setConfiguration() {
		// A subclass may override this to supply its own configuration, as long as config is set
		// before doValidate goes on to use it.
		config = new SchemaAwareConfiguration();
	}

    /**
     * Run the validation, taking input from the command line arguments
     * @param args program arguments. The precise syntax is given by the badUsage method.
     * @param name the command name
     */

    protected void doValidate(String[] args, String name) {

		List sourceFileNames = new ArrayList();
		List schemaFileNames = new ArrayList();

		String scmInput = null;
		String scmOutput = null;
		setConfiguration();
		// The host language is set before any option handling, so it applies to everything
		// configured afterwards.
		config.setHostLanguage(Configuration.XML_SCHEMA);


		try {

			for (int i=0; i<args.length; i++) {

				String arg = args[i];
				if (arg.charAt(0) == '-') {
					String keyword;
					String value;
					int colon = arg.indexOf(':');
					// Arguments are split at the first colon. "-limits:0,100" gives keyword
					// "limits" and value "0,100", while "-u" or "-?" with no colon gets an empty
					// value.
					if (colon > 0) {
						keyword = arg.substring(1, colon);
						if (colon == arg.length()-1) {
							value = "";
						} else {
							value = arg.substring(colon+1);
						}
					} else {
						keyword = arg.substring(1);
						value = "";
					}

					if ("limits".equals(keyword)) {
						int comma = value.indexOf(',');
						// A comma of -1 (missing) or 0 (no minimum) is rejected. badUsage exits
						// the process, so the parsing below never runs on a bad value. "0,100"
						// gives min 0 and max 100.
						if (comma < 1) {
							badUsage(name, "format: -limits:min,max");
						}
						int min = Integer.parseInt(value.substring(0, comma));
						int max = Integer.parseInt(value.substring(comma+1));
						config.setOccurrenceLimits(min, max);

                    } else if ("r".equals(keyword)) {
                        // The -r value is passed as the resolver class name, and the resolver it
                        // creates is tried first when resolving schema and source URIs.
                        config.setURIResolver(config.makeURIResolver(value));

					} else if ("s".equals(keyword)) {
						// -s accepts several documents separated by ';'. StringTokenizer skips
						// empty entries, so "a.xml;;b.xml" adds just two names.
						StringTokenizer multiFile = new StringTokenizer(value, ";");
						while (multiFile.hasMoreTokens()) {
							sourceFileNames.add(multiFile.nextToken());
						}

					} else if ("scmin".equals(keyword)) {
						scmInput = value;

					} else if ("scmout".equals(keyword)) {
						scmOutput = value;

					} else if ("t".equals(keyword)) {
						System.err.println(config.getProductTitle());
                        System.err.println(Configuration.getPlatform().getPlatformVersion());
                        config.setTiming(true);
						showTime = true;

					} else if ("top".equals(keyword)) {
						topLevelElementName = value;

					} else if ("u".equals(keyword)) {
						useURLs = true;

                    } else if ("val".equals(keyword)) {
                        if ("strict".equals(value)) {
                            validationMode = Validation.STRICT;
                        } else if ("lax".equals(value)) {
                            validationMode = Validation.LAX;
                        } else {
                            badUsage(name, "format: -val:(strict|lax)");
                        }

					} else if ("x".equals(keyword)) {
						config.setSourceParserClass(value);

					} else if ("xi".equals(keyword)) {
						if ("off".equals(value)) {
							config.setXIncludeAware(false);
						} else if ("on".equals(value)) {
							config.setXIncludeAware(true);
						} else {
							badUsage(name, "format: -xi:(on|off)");
						}

                    } else if ("xmlversion".equals(keyword)) {
                        if ("1.0".equals(value)) {
                            config.setXMLVersion(10);
                        } else if ("1.1".equals(value)) {
                            config.setXMLVersion(11);
                        } else {
                            badUsage(name, "format: -xmlversion:(1.0|1.1)");
                        }

                    } else if ("xsd".equals(keyword)) {
						StringTokenizer multiFile = new StringTokenizer(value, ";");
						while (multiFile.hasMoreTokens()) {
							schemaFileNames.add(multiFile.nextToken());
						}

                    } else if ("xsdversion".equals(keyword)) {
                        if ("1.0".equals(value)) {
                            // The version is recorded both in the configuration and in
                            // xsdLanguageVersion, because each SchemaCompiler created later reads
                            // the field.
                            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", value);
                            xsdLanguageVersion = Configuration.XSD10;
                        } else if ("1.1".equals(value)) {
                            config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", value);
                            xsdLanguageVersion = Configuration.XSD11;
                        } else {
                            badUsage(name, "format: -xsdversion:(1.0|1.1)");
                        }

					} else if ("xsiloc".equals(keyword)) {
						if ("off".equals(value)) {
							config.setConfigurationProperty("http://saxon.sf.net/feature/useXsiSchemaLocation", Boolean.FALSE);
						} else if ("on".equals(value)) {
							config.setConfigurationProperty("http://saxon.sf.net/feature/useXsiSchemaLocation", Boolean.TRUE);
						} else {
							badUsage(name, "format: -xsiloc:(on|off)");
						}

                    } else if (args[i].equals("-?")) {
                        badUsage(name, "");

					} else if (args[i].equals("-")) {
						// A lone "-" stops option processing, so any arguments after it are
						// ignored.
						break;

					} else {
						badUsage(name, "Unknown option " + args[i]);
					}
				} else {
					// Bare arguments are source documents, the same as names given through -s.
					sourceFileNames.add(arg);
				}
            }


			// A run uses either XSD documents or an imported component model as its schema source,
			// never both.
			if (!schemaFileNames.isEmpty() && scmInput != null) {
				badUsage(name, "Cannot mix xsd and scm input");
			}
			// At least one schema or source document must be given. A run that only loads schemas,
			// with no sources, still checks the schemas and can write -scmout.
			if (schemaFileNames.isEmpty() && scmInput == null && sourceFileNames.isEmpty()) {
				badUsage(name, "No action requested");
			}

            config.displayLicenseMessage();
            config.setSchemaValidationMode(validationMode);
			config.setValidationWarnings(true);

			// Timing starts before schema loading, so the reported figure covers both XSD
			// compilation and -scmin import.
			long startTime = (new Date()).getTime();

			Iterator schemaIterator = schemaFileNames.iterator();
			while (schemaIterator.hasNext()) {
				String schemaFileName = (String)schemaIterator.next();
				Source schemaSource;

				// URIs use the user resolver first and fall back to the system resolver only when
				// that resolver returns null.
				if (useURLs || schemaFileName.startsWith("http:") || schemaFileName.startsWith("file:")) {
					schemaSource =  config.getURIResolver().resolve(schemaFileName, null);
					if (schemaSource == null) {
						schemaSource = config.getSystemURIResolver().resolve(schemaFileName, null);
					}
				} else if (schemaFileName.equals("-")) {
					if (Configuration.getPlatform().isJava()) {
					    schemaSource = new SAXSource(
                                config.getStyleParser(), new InputSource(System.in));
                    } else {
                        schemaSource = new StreamSource(System.in);
                    }
				} else {
					File schemaFile = new File(schemaFileName);
					// A missing schema file ends the run with status 2 before any compilation is
					// attempted.
					if (!schemaFile.exists()) quit("Schema file " + schemaFile + " does not exist", 2);
                    if (Configuration.getPlatform().isJava()) {
                        InputSource schemaInputSource = new InputSource(schemaFile.toURI().toString());
                        schemaSource = new SAXSource(config.getStyleParser(), schemaInputSource);
                    } else {
                        schemaSource = new StreamSource(schemaFile.toURI().toString());
                    }
				}
				if (schemaSource == null) {
					quit("URIResolver for schema file must return a Source", 2);
				}

				// Each schema document gets a fresh compiler set to the chosen XSD version. A
				// SchemaException from reading or validating it ends the whole run.
				SchemaCompiler schemaCompiler = config.newSchemaCompiler();
                schemaCompiler.setLanguageVersion(xsdLanguageVersion);
				SchemaDocument sdoc = SchemaReader.read(schemaSource, schemaCompiler, config.makePipelineConfiguration(), null);
				schemaCompiler.validate(sdoc);
			}

			// The component model is imported from a file after any XSD processing, and the
			// validation mode and warnings are then set on the configuration again.
			if (scmInput != null) {
				Source scm = new StreamSource(new File(scmInput));
				config.importComponents(scm);
                config.setSchemaValidationMode(validationMode);
				config.setValidationWarnings(true);
			}

			if (showTime) {
				long endTime = (new Date()).getTime();
				System.err.println("Schema checking successful. Time: " + (endTime-startTime) + " milliseconds");
			}

			int validCount = 0;
			int invalidCount = 0;

			Iterator sourceIterator = sourceFileNames.iterator();
			// Documents are validated in the order they were given. A ValidationException only
			// marks that one document invalid and moves on to the next, while any other exception
			// ends the run through the outer handlers.
			while (sourceIterator.hasNext()) {
				String sourceFileName = (String)sourceIterator.next();
				try {

					Source source = loadDocument(sourceFileName, useURLs, config);
					processFile(source);
					if (showTime){
						System.err.println("Validation successful");
					}
					validCount++;
				} catch (ValidationException err) {
					if (showTime) {
						System.err.println("Validation unsuccessful");
					}
					invalidCount++;
				}
			}
			// The summary appears only with -t and only for two or more documents. For example, 3
			// valid and 1 invalid prints "3 valid documents; 1 invalid document".
			if (showTime && validCount + invalidCount > 1) {
				System.err.println(validCount + " valid document" + (validCount==1 ? "" : "s") +
						"; " + invalidCount + " invalid document" + (invalidCount==1 ? "" : "s"));
			}

			// The component model is written as indented XML after validation, so it holds the
			// components loaded earlier in the run.
			if (scmOutput != null) {
				File scmOutputFile = new File(scmOutput);
				Properties props = new Properties();
				props.setProperty("method", "xml");
				props.setProperty("indent", "yes");
				Receiver out = config.getSerializerFactory().getReceiver(
						new StreamResult(scmOutputFile),
						config.makePipelineConfiguration(),
						props);
				new SchemaModelSerializer(config, out).serialize();
				if (showTime) {
					System.err.println("Schema component model written to " + scmOutputFile.getAbsolutePath());
				}
			}

			// An invalid source document ends the run with status 1; a fatal error gives 2.
			if (invalidCount > 0) {
				System.exit(1);
			}

		} catch (SchemaException err) {
			// Every handler below exits with status 2; the two reportFatalError calls let the
			// configuration format the error first.
			quit("Schema processing failed: " + err.getMessage(), 2);
		} catch (ValidationException err) {
			config.reportFatalError(err);
			quit("Validation of source document failed", 2);
		} catch (XPathException err) {
		    config.reportFatalError(err);
			quit("Processing failed", 2);
        } catch (TransformerFactoryConfigurationError err) {
            quit("Validation failed: " + err.getMessage(), 2);
		} catch (Exception ex) {
			ex.printStackTrace();
			quit("Fatal error during validation: " + ex.getMessage(), 2);

		}

    }



	/**
	 * Static, so loadDocument can use it, and it ends the process with the given status code.
	 */
	protected static void quit(String message, int code) {
		System.err.println(message);
		System.exit(code);
	}

	/**
	  * Get a Source from a filename or URI
	  */

	public static Source loadDocument(String sourceFileName, boolean useURLs, Configuration config)
	throws TransformerException {

		Source sourceInput;
		// This uses the same resolution rules as schema names in doValidate, except that stdin and
		// file input go through the source parser instead of the stylesheet parser.
		if (useURLs || sourceFileName.startsWith("http:") || sourceFileName.startsWith("file:")) {
			sourceInput = config.getURIResolver().resolve(sourceFileName, null);
			if (sourceInput == null) {
				sourceInput = config.getSystemURIResolver().resolve(sourceFileName, null);
			}
		} else if (sourceFileName.equals("-")) {
			if (Configuration.getPlatform().isJava()) {
				sourceInput = new SAXSource(
						config.getSourceParser(), new InputSource(System.in));
			} else {
				sourceInput = new StreamSource(System.in);
			}
		} else {
			File sourceFile = new File(sourceFileName);
			// A missing source file ends the whole process with status 2, not just this document,
			// even when loadDocument is called from outside doValidate.
			if (!sourceFile.exists()) {
				quit("Source file " + sourceFile + " does not exist", 2);
			}
			if (Configuration.getPlatform().isJava()) {
				InputSource inputSource = new InputSource(sourceFile.toURI().toString());
				sourceInput = new SAXSource(config.getSourceParser(), inputSource);
			} else {
				sourceInput = new StreamSource(sourceFile.toURI().toString());
			}
		}
		return sourceInput;
	}

	/**
	  * Validate the supplied source document by sending it through the pipeline to a sink
	  */

	public void processFile(Source source) throws TransformerException {

		if (showTime) {
			System.err.println("Processing " + source.getSystemId());
		}
		// The time is measured across all repeat passes together, and it is printed only with -t.
		long startTime = (new Date()).getTime();

		if (topLevelElementName != null) {
			// The source is wrapped so that the required top-level element can be attached to it
			// without changing the caller's Source type.
			source = AugmentedSource.makeAugmentedSource(source);
			((AugmentedSource)source).setTopLevelElement(StructuredQName.fromClarkName(topLevelElementName));
		}

		for (int r=0; r<repeat; r++) {
			// Each pass builds a new pipeline configuration, so no pipeline state is carried from
			// one pass to the next.
			PipelineConfiguration pipe = config.makePipelineConfiguration();
			Sender sender = new Sender(pipe);
			// Events are sent into a Sink, so the only outcome is the validation performed on the
			// way. Errors arrive as exceptions from this call, which processFile declares as
			// TransformerException.
			sender.send(source, new Sink(), true);

		}
		if (showTime) {
			long endTime = (new Date()).getTime();
			System.err.println("Validation time: " + (endTime-startTime) + " milliseconds");
		}
	}


    protected void badUsage(String name, String message) {
		if (!"".equals(message)) {
            System.err.println(message);
        }
        // The product title is skipped when -t has already printed it.
        if (!showTime) {
            System.err.println(config.getProductTitle());
        }
        System.err.println("Usage: " + name + " [options] source-doc... ");
		System.err.println("Options: ");
		System.err.println("  -limits:min,max      Upper limits for minOccurs and maxOccurs");
		System.err.println("  -r:classname         Use specified URIResolver class");
		System.err.println("  -scmin:file          Load schema component model from file");
		System.err.println("  -scmout:file         Serialize schema component model to file");
		System.err.println("  -s:file;file...      Source documents to be validated");
		System.err.println("  -t                   Display version and timing information");
		System.err.println("  -val:strict|lax      Strict/Lax schema validation");
		System.err.println("  -x:classname         Use specified SAX parser for source file");
		System.err.println("  -xi:on|off           Expand XInclude before validation");
        System.err.println("  -xmlversion:1.0|1.1  Allow XML 1.1 source documents");
		System.err.println("  -xsd:file;file...    Load XSD schema documents");
        System.err.println("  -xsdversion:1.0|1.1  Allow XML Schema 1.1 syntax");
		System.err.println("  -xsiloc:on|off       Take note of xsi:schemaLocation");
		System.err.println("  -?                   Display this message ");
		// An empty message comes only from -?, which is a request for help, so it exits with 0.
		// Every real usage error exits with 2.
		if ("".equals(message)) {
			System.exit(0);
		} else {
			System.exit(2);
		}
	}
}
