/*
 * Rewrites two Maven classes as they load, so that a running Maven process reports back over a
 * local socket. premain registers the transformer and keeps a port and an id from the agent
 * argument. transform then patches the classworlds Launcher so that its main connects to that
 * port, sends the id and keeps the stream in a new static field. It also patches
 * DefaultLifecycleExecutor to write a single project's model as XML to that stream, which depends
 * on the Launcher patch having added and filled outputStream.
 */
package org.netbeans.maven;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

public class MyInstrumentation implements ClassFileTransformer{

    /**
     * Set once in premain and read only when a patched class body is generated.
     */
    private static int port;
    private static int id;
    
    // agent arguments have the form "<port>_<id>"
    public static void premain(String agentArgs, Instrumentation inst) {
       // The transformer is registered before port and id are parsed, but it reads them only when
       // a matching class is loaded.
       inst.addTransformer(new MyInstrumentation());
       // An argument of "9000_3" gives port 9000 and id 3. An argument with no underscore or
       // non-numeric parts throws here and stops agent startup.
       String[] s = agentArgs.split("_");
       port = Integer.parseInt(s[0]);
       id = Integer.parseInt(s[1]);
   }

   /**
    * Splits the value big-endian, most significant byte first: 258 (0x00000102) gives {0, 0, 1,
    * 2}. Bytes above 127 turn negative, so 200 becomes -56, and that signed value is what gets
    * inlined into generated source.
    */
   static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }
    
   /**
    * Returns new bytecode for the two Maven classes, and the untouched buffer for every other
    * class or when patching throws.
    */
   public byte[] transform(ClassLoader loader,
               String className,
               Class<?> classBeingRedefined,
               ProtectionDomain protectionDomain,
               byte[] classfileBuffer)
                 throws IllegalClassFormatException {
       
       // the launcher connects back to the local port and sends the id before running maven
       if(className.equals("org/codehaus/classworlds/Launcher")) {
           ClassPool cp = ClassPool.getDefault();
           try {
               // The class is fetched from the pool by name rather than parsed from
               // classfileBuffer.
               CtClass clazz = cp.get("org.codehaus.classworlds.Launcher");
               clazz.addField(CtField.make("public static java.io.OutputStream outputStream;", clazz));
               CtMethod meth = clazz.getMethod("main", "([Ljava/lang/String;)V");
               CtMethod instmeth = CtNewMethod.copy(meth, "instrumentedMain", clazz, null);
               instmeth.setModifiers(Modifier.STATIC);
               byte[] bytes = intToByteArray (id);
               StringBuilder sb = new StringBuilder ();
               // The id bytes are written as numeric literals, so the generated code needs nothing
               // from this agent at run time. Any failure to connect or run exits with code 100.
               sb.append   ("{        try        {").append("            java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLocalHost(),").append(port).append(");").append
                                                   ("            outputStream = s.getOutputStream();").append
                                                   ("            byte[] bytes = new byte[4];").append
                                                   ("            bytes[0] = ").append(bytes[0]).append(";").append
                                                   ("            bytes[1] = ").append(bytes[1]).append(";").append
                                                   ("            bytes[2] = ").append(bytes[2]).append(";").append
                                                   ("            bytes[3] = ").append(bytes[3]).append(";").append
                                                   ("            outputStream.write(bytes);").append
                                                   ("            outputStream.flush();").append
                                                   ("            int exitCode = mainWithExitCode( $1 );").append
                                                   ("            System.exit( exitCode );").append
                                                   ("        }").append
                                                   ("        catch ( Exception e )").append
                                                   ("        {").append
                                                   ("            e.printStackTrace();").append
                                                   ("            System.exit( 100 );").append
                                                   ("        }").append
                                                   ("}");
               instmeth.setBody (sb.toString());
               meth.setBody(instmeth, null);
               return clazz.toBytecode();
           } catch (Exception ex) {
               // Failure is only logged, and control falls through to the original buffer.
               Logger.getLogger(MyInstrumentation.class.getName()).log(Level.SEVERE, null, ex);
           }
       } if(className.equals("org/apache/maven/lifecycle/DefaultLifecycleExecutor")) {
           // writes the effective POM of a single project to the launcher's stream and aborts the build
           ClassPool cp = ClassPool.getDefault();
           // Declared outside the try so that finally can detach it.
           LoaderClassPath lcp = null;
           try {
               // Lets the default pool resolve Maven types through the loader that is defining
               // this class. It is removed in finally so that the shared pool does not keep it.
               lcp = new LoaderClassPath(loader);
               cp.appendClassPath(lcp);
               CtClass clazz = cp.get("org.apache.maven.lifecycle.DefaultLifecycleExecutor");
               // Clearing the parent writes the model without its parent reference. Closing the
               // writer also closes the Launcher's socket stream. The finally block always throws,
               // so even a successful write ends in MojoExecutionException.
               CtMethod write = CtNewMethod.make(
	"    private void writeEffectivePom( org.apache.maven.project.MavenProject project )" +
	"        throws org.apache.maven.plugin.MojoExecutionException" +
        "    {" +
	"        org.apache.maven.model.Model pom = project.getModel();" +
	"        pom.setParent(null);" +
	"        java.io.Writer sWriter = new java.io.OutputStreamWriter(org.codehaus.classworlds.Launcher.outputStream);" +
	"        org.apache.maven.model.io.xpp3.MavenXpp3Writer pomWriter = new org.apache.maven.model.io.xpp3.MavenXpp3Writer();" +
	"        try {" +
	"           pomWriter.write( sWriter, pom );" +
	"        } catch ( java.io.IOException e ) {" +
	"            throw new org.apache.maven.plugin.MojoExecutionException( \"Cannot serialize POM to XML.\", e );" +
	"        } finally {" +
	"           if (sWriter != null) {" +
	"                sWriter.close();" +
	"            }" +
	"            throw new org.apache.maven.plugin.MojoExecutionException( \"Toss away further processing..\");" +
	"        }" +
        "    }", clazz);
               clazz.addMethod (write);
               CtMethod meth = clazz.getMethod("findExtensions", 
                                               "(Lorg/apache/maven/execution/MavenSession;)V");
               StringBuilder sb = new StringBuilder ()
               .append("{ ")
               .append("if ($1.getSortedProjects() != null && $1.getSortedProjects().size() == 1) { ")
               .append("  org.apache.maven.project.MavenProject nbpr = (org.apache.maven.project.MavenProject)$1.getSortedProjects().get(0);")
               .append("  $0.writeEffectivePom (nbpr);")
               .append("}")
               .append("}");
               // Runs after findExtensions returns normally. $1 is the session and $0 is the
               // executor. With a null list, no projects or several projects, the method behaves
               // as before.
               meth.insertAfter(sb.toString());
               return clazz.toBytecode();
               
           } catch (Throwable ex) {
               // Also printed to standard output, besides the log.
               ex.printStackTrace(System.out);
               Logger.getLogger(MyInstrumentation.class.getName()).log(Level.SEVERE, null, ex);
           } finally {
               if (lcp != null)
                   cp.removeClassPath(lcp);
            }
       }
        // Reached for every unmatched class and after any failed patch.
        return classfileBuffer;
    }
}
