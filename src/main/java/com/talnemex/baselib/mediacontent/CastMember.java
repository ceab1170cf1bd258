/*
 * Defines role names and accessors for a cast entry. Builder groups Person objects into lists
 * keyed by role, keeping roles in first-added order. Extractor joins the full names stored under
 * one role into a comma-separated string.
 */
package com.talnemex.baselib.mediacontent;

import android.support.annotation.NonNull;

import com.talnemex.baselib.mediacontent.simple.SimplePerson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public interface CastMember {

    final String ACTOR = "actor";
    final String DIRECTOR = "director";
    final String PRODUCER ="producer";
    final String EDITOR = "editor";
    final String WRITER = "writer";
    final String COMPOSER = "composer";
    final String PRESENTER = "presenter";
    String UNDEFINED = "";

    @NonNull
    String getId();

    @NonNull
    String getRole();

    @NonNull
    Person getPerson();

    class Builder {
        /**
         * LinkedHashMap keeps the roles in the order they were first added, while build exposes it
         * as a plain HashMap.
         */
        private HashMap<String, List<Person>> persons = new LinkedHashMap<String, List<Person>>();

        public Builder addActor(@NonNull String... fullNameCodename) {
            return addPerson(ACTOR, fullNameCodename);
        }

        public Builder addDirector(@NonNull String... fullNameCodename) {
            return addPerson(DIRECTOR, fullNameCodename);
        }

        public Builder addProducer(@NonNull String... fullNameCodename) {
            return addPerson(PRODUCER, fullNameCodename);
        }

        public Builder addEditor(@NonNull String... fullNameCodename) {
            return addPerson(EDITOR, fullNameCodename);
        }

        public Builder addWriter(@NonNull String... fullNameCodename) {
            return addPerson(WRITER, fullNameCodename);
        }

        public Builder addComposer(@NonNull String... fullNameCodename) {
            return addPerson(COMPOSER, fullNameCodename);
        }

        public Builder addPresenter(@NonNull String... fullNameCodename) {
            return addPerson(PRESENTER, fullNameCodename);
        }

        public HashMap<String, List<Person>> build() {
            return persons;
        }

        /**
         * Takes at least one string: the first is the full name and the second, if present, is
         * passed as the codename. Any further strings are ignored. Each call appends to the role's
         * existing list rather than replacing it.
         */
        private Builder addPerson(String role, @NonNull String...fullNameCodename){
            List<Person> lst = persons.get(role);
            if(lst == null) {
                lst = new ArrayList();
            }

            if(fullNameCodename.length > 1) {
                lst.add(new SimplePerson(fullNameCodename[0], fullNameCodename[1]));
            } else {
                lst.add(new SimplePerson(fullNameCodename[0]));
            }
            persons.put(role, lst);
            return Builder.this;
        }
    }

    class Extractor {

        @NonNull
        public static String getNamesByRole(String role, HashMap<String, List<Person>> persons) {
            StringBuilder names = new StringBuilder();
            if(!persons.containsKey(role)){
                return "";
            }

            for (Person person : persons.get(role)) {
                names.append(person.getFullName()).append(", ");
            }

            // An empty list leaves the builder empty, so only a non-empty result has the trailing
            // separator removed.
            if (names.length() > 2) {
                names.setLength(names.length() - 2);
            }

            return names.toString();
        }
    }
}
