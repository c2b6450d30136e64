package base;

import base.comparators.ObjectMatcher;
import base.progress.SwingWorkerWithProgress;

import com.mentor.chs.api.IXObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Using reflection, retrieves all objects associated with the root
 * 
 */
public class ObjectExtractor {

  /**
   * Constructor
   * 
   * @param matcher An object matcher
   */
  public ObjectExtractor(ObjectMatcher matcher) {
    // Field initializers run before this body, so the matchers set already exists here.
    this.addMatcher(matcher);
  }

  /**
   * Default constructor
   */
  public ObjectExtractor() {
    this(new ObjectMatcher() {
      /**
       * @see ObjectMatcher#matchObject(Object)
       */
      @Override
      public boolean matchObject(Object object) {
        return true;
      }
    });
  }

  /**
   * Indicates whether it should stop extracting objects when a match is found. Default false.
   * 
   * @param stopWhenFound
   */
  public void setStopWhenFound(final boolean stopWhenFound) {
    this.stopWhenFound = stopWhenFound;
  }

  /**
   * Add an object matcher, the default matches has no restrictions.
   * 
   * @param matcher
   */
  public void addMatcher(final ObjectMatcher matcher) {
    this.matchers.add(matcher);
  }

  /**
   * Extracts objects associated with obj using reflection
   * 
   * @param obj The location of objects I want
   * @param allObjects A list of all objects that have been gathered
   * @param objects A list of all objects that match criteria
   * @param recursive Whether or not we want to recurse
   * @throws Exception
   */
  public void extractObjects(final Object obj, final Set<Object> allObjects, final List<Object> objects, final boolean recursive) throws Exception {
    this.extractObjects(obj, allObjects, objects, recursive, null);
  }

  /**
   * Defaults to a recursive search
   * 
   * @see ObjectExtractor#extractObjects(Object, Set, List, boolean)
   * @throws Exception
   */
  public void extractObjects(final Object obj, final Set<Object> allObjects, final List<Object> objects) throws Exception {
    this.extractObjects(obj, allObjects, objects, true, null);
  }

  /**
   * Defaults to a recursive search with progress bar monitor
   * 
   * @throws Exception
   */
  public void extractObjects(final Object obj, final Set<Object> allObjects, final List<Object> objects, final SwingWorkerWithProgress monitor) throws Exception {
    this.extractObjects(obj, allObjects, objects, true, monitor);
  }

  /**
   * Indicates whether the library data should be included in search results
   */
  private boolean includeLibraryData = false;

  /**
   * Skips library objects unless includeLibraryData is set, the getters listed below, and Object
   * methods. Names compare case-insensitively, except that any name containing "UID" is matched
   * case-sensitively.
   */
  private boolean ignoreMethod(final String name) {
    if ("getLibraryObject".equalsIgnoreCase(name) && !includeLibraryData) {
      return true;
    }
    return "getAssociatedFunctionalDesigns".equalsIgnoreCase(name) || "getAssociatedBuildlist".equalsIgnoreCase(name) || "getFunctionalConductors".equalsIgnoreCase(name) || "getFunctionalDevices".equalsIgnoreCase(name) || "getCompositeParents".equalsIgnoreCase(name) ||
        "getDerivativeDesigns".equalsIgnoreCase(name) || "getFunctionalModuleDesigns".equalsIgnoreCase(name) || "getFunctionalModuleParents".equalsIgnoreCase(name) || "getProductionModuleDesigns".equalsIgnoreCase(name) || "getProductionModuleParents".equalsIgnoreCase(name) ||
        "getFunctionalPins".equalsIgnoreCase(name) || "getInstances".equalsIgnoreCase(name) || "getCofClassType".equalsIgnoreCase(name) || "notifyAll".equalsIgnoreCase(name) || "getMaxComplexityDiameter".equalsIgnoreCase(name) || "toString".equalsIgnoreCase(name) ||
        "getAttributes".equalsIgnoreCase(name) || "getProperties".equalsIgnoreCase(name) || "getClass".equalsIgnoreCase(name) || "hashCode".equalsIgnoreCase(name) || name.contains("UID") || "notify".equalsIgnoreCase(name) || "wait".equalsIgnoreCase(name)
        || "getProject".equalsIgnoreCase(name);

  }

  /**
   * Indicates whether it should stop extracting objects when a match is found.
   */
  private boolean stopWhenFound = false;

  private Set<ObjectMatcher> matchers = new HashSet<>();

  /**
   * Extracts objects associated with obj using reflection
   * 
   * @param obj The location of objects I want
   * @param allObjects A list of all objects that have been gathered
   * @param matchedObjects A list of all objects that match criteria
   * @param recursive Whether or not we want to recurse
   * @param monitor SwingWorker vars
   * @throws Exception
   */
  public void extractObjects(final Object obj, final Set<Object> allObjects, final List<Object> matchedObjects, final boolean recursive, final SwingWorkerWithProgress monitor) throws Exception {
    if (obj == null) {
      return;
    }

    // Cancellation is checked only on entry, so a call already scanning runs all its getters
    // before returning.
    if (monitor != null && monitor.isWasCancelled()) {
      return;
    }

    // Children found here are walked only after every getter of obj has run. HashSet order leaves
    // the order of sibling recursion unspecified.
    final Set<Object> objectsInStack = new HashSet<>();

    for (Method m : obj.getClass().getMethods()) {
      // Only public no-argument methods are called, inherited ones included.
      if (m.getGenericParameterTypes().length == 0 && !this.ignoreMethod(m.getName())) {
        try {
          Object o = m.invoke(obj);
          Collection<Object> nodes;
          if (o instanceof Collection) {
            // Elements are not checked here; anything that is not an IXObject, null included, is
            // dropped below. An array counts as one value and is never walked.
            nodes = (Collection<Object>) o;
          } else {
            nodes = new ArrayList<>();
            nodes.add(o);
          }
          for (Object node : nodes) {
            // Also returns at once if matchedObjects already held entries before this call.
            if (this.stopWhenFound && !matchedObjects.isEmpty()) {
              return;
            }
            // allObjects is the visited set: each object is matched and recursed at most once, so
            // cycles end.
            if (node instanceof IXObject && !allObjects.contains(node)) {
              for (final ObjectMatcher matcher : this.matchers) {
                if (!matcher.matchObject(node)) {
                  continue;
                }
                matchedObjects.add(node);
                if (this.stopWhenFound) {
                  return;
                }
                // An object is added once even if several matchers accept it.
                break;
              }
              allObjects.add(node);

              if (recursive) {
                objectsInStack.add(node);
              }
            }
          }
        } catch (Exception e) {
          // getters that fail are skipped
        }
      }
    }

    // Recursion depth follows the depth of the object graph. The root obj itself is never matched
    // or added to allObjects.
    for (Object child : objectsInStack) {
      this.extractObjects(child, allObjects, matchedObjects, recursive, monitor);
    }
  }

}
