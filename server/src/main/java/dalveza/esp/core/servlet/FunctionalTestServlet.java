/*
 * Runs JUnit 3 test suites inside the server over HTTP and reports their outcome as plain text. At
 * init the servlet reads a resource named by an init parameter, loads each listed class, and
 * registers it both in one aggregate suite and in a map keyed by the class's simple name. A
 * request with a testName parameter runs only that mapped class; without it, the aggregate suite
 * runs. Failures and then errors are written to the response.
 */
package dalveza.esp.core.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Servlet for running automated functional_tests for the appserver.
 *
 */
public class FunctionalTestServlet extends HttpServlet {

    // A configuration file key that maps to a file containing
    // the name of the functional_test containers.
    private final static String TEST_CONFIG_KEY =
            "dalveza.esp.core.test.config";

    // Map for holding the user-specified TestSuite classes.
    private Map testNameMap = new HashMap();

    // The HTTP parameter key representing the name
    // of the single test to be ran.
    private static final String TEST_NAME_PARAM = "testName";

    // TestSuite that is an aggregate of all the test
    // that should be included in a batch run.
    private TestSuite fullTestSuite = new TestSuite();

    /**
     * Reads a configuration file and extracts the test classes to load.
     *
     * @param config the ServletConfig object that contains the path to the
     *               configuration file
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init(config) must come first so that getServletContext(), which loadTests uses, is
        // available.
        super.init(config);
        configureFunctionalTests(config);
    }

    /** Processes a request. */
    public void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        TestSuite suite = new TestSuite();
        TestResult result;
        TestRunner runner = new TestRunner();

        String testName = request.getParameter(TEST_NAME_PARAM);
        // If a test name was specified, look up the reference
        // to the class.
        if (null != testName) {
            // Keys are simple class names, so testName=FooTest selects the class listed as
            // a.b.FooTest.
            Class clazz = (Class) testNameMap.get(testName);

            // If a test name was specified, but no class associated
            // with the name, throw a runtime exception.
            if (null == clazz) {
                // An unknown name aborts the request with an unchecked exception that carries no
                // message, leaving the container to produce the error response.
                throw new RuntimeException();
            }

            // Only add the single test specified in the parameter.
            suite.addTestSuite(clazz);
            // A fresh suite per request keeps a single-test run from touching the shared
            // fullTestSuite.
            result = runner.doRun(suite);

        } else {
            // Otherwise, run the entire test suite.
            result = runner.doRun(fullTestSuite);
        }

        // Failures (assertion failures) are listed first, then errors (unexpected exceptions),
        // each entry followed by blank lines; an empty section shows only its heading.
        Enumeration e = result.failures();
        response.setContentType("text/plain");
        response.getWriter().println("FAILURES\n\n");
        while (e.hasMoreElements()) {
            TestFailure fail = (TestFailure) e.nextElement();
            response.getWriter().println(fail);
            response.getWriter().println("\n\n\n");
        }
        // Lists all the errors returned by the aggregate test suite
        Enumeration errs = result.errors();
        response.getWriter().println("ERRORS\n\n");
        while (errs.hasMoreElements()) {
            TestFailure err = (TestFailure) errs.nextElement();
            response.getWriter().println(err);
            response.getWriter().println("\n\n\n");
        }
        response.getWriter().close();
    }

    /** GET handler. */
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        processRequest(request, response);
    }

    /** POST handler. */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        processRequest(request, response);
    }

    /** Loads tests from a configuration file. */
    private void configureFunctionalTests(ServletConfig config) {
        String testConfigFile = config.getInitParameter(TEST_CONFIG_KEY);
        // A missing init parameter throws from init, so the servlet fails to start rather than
        // running with no tests.
        if (null == testConfigFile) {
            throw new RuntimeException(
                    "Functional test configuration file could not be found.");
        }
        loadTests(testConfigFile);
    }

    /**
     * Loads the test classes from the specified configuratino file.
     * This file contains the test classes wanting to be executed.
     *
     * @param testConfigFile a file contianing the test container classes
     */
    private void loadTests(String testConfigFile) {
        try {
            InputStream in =
                    getServletContext().getResourceAsStream(testConfigFile);
            // A resource that cannot be found leaves the suite and the map empty without any
            // error; requests then run an empty suite, and any testName throws.
            if (null != in) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                while (reader.ready()) {
                    String testName = reader.readLine();
                    // Each line must be a fully qualified class name; a line that fails to load
                    // ends the loop, and the catch below turns the failure into a RuntimeException
                    // that fails init.
                    Class clazz = Class.forName(testName);
                    // Keeps the last dot-separated token, so a.b.FooTest gives FooTest. Two
                    // classes with the same simple name both join fullTestSuite, but the later one
                    // replaces the earlier in testNameMap.
                    StringTokenizer st = new StringTokenizer(testName, ".");
                    String name = null;
                    while (st.hasMoreTokens()) {
                        name = st.nextToken();
                    }
                    if (null == name) {
                        throw new RuntimeException("Name of class is not valid");
                    }
                    fullTestSuite.addTestSuite(clazz);
                    testNameMap.put(name, clazz);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
