/* Host platform stand-in: the user's include and exclude masks for object names ('*' and '%' match any text). */
package org.renranex.dbeaver.model.struct;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DBSObjectFilter {

    private final List<String> includes = new ArrayList<>();
    private final List<String> excludes = new ArrayList<>();

    public void addInclude(String mask) {
        includes.add(mask);
    }

    public void addExclude(String mask) {
        excludes.add(mask);
    }

    public boolean matches(String name) {
        return (includes.isEmpty() || includes.stream().anyMatch(mask -> matches(mask, name)))
            && excludes.stream().noneMatch(mask -> matches(mask, name));
    }

    private static boolean matches(String mask, String name) {
        return Pattern.compile(Pattern.quote(mask).replaceAll("[*%]", "\\\\E.*\\\\Q"), Pattern.CASE_INSENSITIVE)
            .matcher(name).matches();
    }
}
