/*
 * Reports two option expressions as potentially exclusive unless some vehicle model of the current
 * integrator design supports a set of active options under which both expressions apply.
 * setupMappings must run first. It caches the design, an expression parser and validator, a
 * name-to-option map, and, for every project option, the options it excludes. checkForExclusive
 * then works through each vehicle model in turn. It keeps the supported options and variants that
 * bear on the two expressions and splits them into a base set and exclusive groups. It then asks
 * the validator about every pick of one option per group, and stops at the first pick where both
 * expressions apply.
 */
package base.utils;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXIntegratorDesign;
import com.mentor.chs.api.IXOption;
import com.mentor.chs.api.IXOptionExpressionParser;
import com.mentor.chs.api.IXOptionExpressionValidator;
import com.mentor.chs.api.IXOptionFolder;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.api.IXVehicleModel;
import com.mentor.chs.plugin.IXApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExclusiveOptionChecker
{
    private IXOptionExpressionParser m_parser;
    private IXOptionExpressionValidator m_validator;
    private Map<String, IXOption> m_optionMap;
    /**
     * Every project option maps to its own exclusive options plus, when its folder is mutually
     * exclusive, every option of that folder, the option itself included.
     */
    private Map<IXOption, Set<IXOption>> m_optExcl;
    private IXIntegratorDesign m_design;

    /**
     * The design, the validator and the parser must be set before any check runs. The options are
     * keyed by getName, so of two options sharing a name only the last one listed is kept. The
     * method always returns true.
     */
    public boolean setupMappings(IXApplicationContext appContext)
    {
        m_design = getDesign(appContext);
        m_validator = appContext.createOptionExpressionValidator();
        m_parser = appContext.createOptionExpressionParser();
        buildExclusiveMap(appContext.getCurrentProject());
        m_optionMap = new HashMap<String, IXOption>();
        for (IXOption opt : appContext.getCurrentProject().getOptions())
        {
            m_optionMap.put(opt.getName(), opt);
        }

        return true;
    }

    /**
     * Returns true unless some vehicle model has an option pick under which the validator finds
     * both expressions applicable. With no vehicle models the loop never runs and the result stays
     * true.
     */
    public boolean checkForExclusive(String oe1, String oe2)
    {
        boolean setPotentiallyExclusive = true;
        Set<IXOption> expressionOptions = extractOptions(oe1, oe2);
        for (IXVehicleModel vehicleModel : m_design.getVehicleModels())
        {
            // Variants count as options here, and only those relevant to the two expressions
            // survive the retainAll.
            Set<IXOption> vmOptions = new HashSet<IXOption>(vehicleModel.getSupportedOptions());
            vmOptions.addAll(vehicleModel.getSupportedVariants());
            vmOptions.retainAll(expressionOptions);

            // Index 0 holds the base options, which have no exclusive partner left among the
            // survivors and are all treated as active together. Every later entry is a group from
            // which exactly one option is active.
            ArrayList<Set<IXOption>> excList = buildExclusiveSets(vmOptions);
            Set<String> baseOptions = getOptionStringSet(excList.remove(0));
            // With no groups, the base set alone is the only case to test for this vehicle model.
            if (excList.isEmpty())
            {
                if (bothExpressionsTrue(oe1, oe2, baseOptions))
                {
                    setPotentiallyExclusive = false;
                    break;
                }
            }
            else
            {
                ArrayList<Set<String>> combinations = new ArrayList<Set<String>>();
                // The groups {A,B} and {C,D,E} give 2 × 3 = 6 combinations, such as {A,C} or
                // {B,E}. Each combination then gets the base options added before it is tested.
                buildCombinations(excList, combinations, 0, null);
                for (Set<String> activeOptions : combinations)
                {
                    activeOptions.addAll(baseOptions);
                    if (bothExpressionsTrue(oe1, oe2, activeOptions))
                    {
                        setPotentiallyExclusive = false;
                        break;
                    }
                }
                // A match in any one vehicle model settles the answer, so the outer loop stops as
                // well.
                if (!setPotentiallyExclusive)
                {
                    break;
                }
            }
        }
        return setPotentiallyExclusive;
    }


    private boolean bothExpressionsTrue(String oe1, String oe2, Set<String> activeOptions)
    {
        return m_validator.isExpressionApplicable(oe1, activeOptions) && m_validator.isExpressionApplicable(oe2, activeOptions);
    }

    /**
     * Recurses once per group and appends a finished set when depth reaches the group count. The
     * null guard covers an empty group list, where depth 0 already equals the size and no set has
     * been built.
     */
    private void buildCombinations(ArrayList<Set<IXOption>> excList, ArrayList<Set<String>> combinations, int depth, Set<String> current)
    {
        if (depth == excList.size())
        {
            if (current != null)
            {
                combinations.add(current);
            }
            return;
        }
        for (IXOption opt : excList.get(depth))
        {
            // each combination gets its own set, one option per exclusive set
            Set<String> next = depth == 0 ? new HashSet<String>() : new HashSet<String>(current);
            next.add(opt.getName());
            buildCombinations(excList, combinations, depth + 1, next);
        }
    }

    /**
     * Names the parser finds that are not in the option map are skipped. Each found option then
     * pulls in everything it excludes, so that a group can form even from options the expressions
     * do not name. Only one level is expanded. The loop walks a copy because adding to optSet
     * while iterating it would throw ConcurrentModificationException.
     */
    private Set<IXOption> extractOptions(String oe1, String oe2)
    {
        HashSet<IXOption> optSet = new HashSet<IXOption>();
        for (String optStr : m_parser.getOptionsInExpression(oe1))
        {
            IXOption opt = m_optionMap.get(optStr);
            if (opt != null)
            {
                optSet.add(opt);
            }
        }
        for (String optStr : m_parser.getOptionsInExpression(oe2))
        {
            IXOption opt = m_optionMap.get(optStr);
            if (opt != null)
            {
                optSet.add(opt);
            }
        }
        for (IXOption opt : new HashSet<IXOption>(optSet))
        {
            optSet.addAll(m_optExcl.get(opt));
        }
        return optSet;
    }

    /**
     * Each round removes at least the option that seeded the group, so the loop ends once no
     * remaining option has a partner left. Whatever is left over becomes the base set at index 0,
     * and that base set may be empty.
     */
    private ArrayList<Set<IXOption>> buildExclusiveSets(Set<IXOption> fullOptionSet)
    {
        ArrayList<Set<IXOption>> excList = new ArrayList<Set<IXOption>>();
        Set<IXOption> remainingSet = new HashSet<IXOption>(fullOptionSet);
        boolean stop = false;
        while (!stop)
        {
            Set<IXOption> excSet = getExclusiveSet(remainingSet);
            if (excSet != null)
            {
                excList.add(excSet);
                remainingSet.removeAll(excSet);
            }
            else
            {
                stop = true;
            }
        }
        excList.add(0, remainingSet);

        return excList;
    }

    /**
     * Picks the first option, in hash-set order, that has any partner left in startSet. The group
     * is that option plus those partners, and the partners' own exclusions are not consulted. An
     * option in a mutually exclusive folder lists itself, so it forms a one-member group even when
     * alone. Returns null when no option qualifies.
     */
    private Set<IXOption> getExclusiveSet(Set<IXOption> startSet)
    {
        for (IXOption opt : startSet)
        {
            Set<IXOption> excSet = new HashSet<IXOption>(m_optExcl.get(opt));

            excSet.retainAll(startSet);
            if (excSet.size() > 0)
            {
                excSet.add(opt);
                return excSet;
            }
        }
        return null;
    }

    private Set<String> getOptionStringSet(Set<IXOption> options)
    {
        Set<String> strSet = new HashSet<String>();
        for (IXOption option : options)
        {
            // The names come from the "Name" attribute, and the validator matches them against the
            // expression text.
            strSet.add(option.getAttribute("Name"));
        }
        return strSet;
    }

    /**
     * Works in two passes. The first gathers the members of each mutually exclusive folder. The
     * second gives each option a fresh set of its declared exclusives, merged with its folder's
     * member list when there is one.
     */
    private void buildExclusiveMap(IXProject project)
    {
        m_optExcl = new HashMap<IXOption, Set<IXOption>>();
        HashMap<IXOptionFolder, ArrayList<IXOption>> exclusiveFolders = new HashMap<IXOptionFolder, ArrayList<IXOption>>();
        for (IXOption opt : project.getOptions())
        {
            IXOptionFolder optfolder = opt.getFolder();
            if (folderIsExclusive(optfolder))
            {
                ArrayList<IXOption> options = exclusiveFolders.get(optfolder);
                if (options == null)
                {
                    options = new ArrayList<IXOption>();
                    exclusiveFolders.put(optfolder, options);
                }
                options.add(opt);
            }
        }
        for (IXOption option : project.getOptions())
        {
            IXOptionFolder optfolder = option.getFolder();
            HashSet<IXOption> exOpt = new HashSet<IXOption>(option.getExclusiveOptions());
            ArrayList<IXOption> options = exclusiveFolders.get(optfolder);
            if (options != null)
            {
                exOpt.addAll(options);
            }
            m_optExcl.put(option, exOpt);
        }
    }

    /**
     * Any value starting with "t" in any case counts, so "True", "TRUE" and "t" all return true. A
     * null folder or a missing attribute gives false.
     */
    private static boolean folderIsExclusive(IXOptionFolder folder)
    {
        if (folder != null)
        {
            String excl = folder.getAttribute("MutuallyExclusive");
            return excl != null && excl.toLowerCase().startsWith("t");
        }
        return false;
    }

    /**
     * Returns null when the current design is not an integrator design.
     */
    private IXIntegratorDesign getDesign(IXApplicationContext appContext)
    {
        IXDesign currentDesign = appContext.getCurrentDesign();
        if (currentDesign instanceof IXIntegratorDesign)
        {
            return (IXIntegratorDesign) currentDesign;
        }
        return null;
    }
}
