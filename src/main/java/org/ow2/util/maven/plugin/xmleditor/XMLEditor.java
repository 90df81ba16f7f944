/*
 * Assigns values in a DOM document through a dotted path language that needs no namespaces. set
 * checks the whole path against XML_PATH_PATTERN, then walks the steps from left to right. It
 * keeps a list of current elements that starts with the document element and is replaced after
 * each step by what that step selects. Name steps move to descendants, and filter steps narrow the
 * list. The last step either sets an attribute on the current elements or sets the text of the
 * elements it selects.
 */
package org.ow2.util.maven.plugin.xmleditor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class lets to edit a xml document based upon a xpath like language.
 * In order to remove the need of specifying namespaces, the XPath like
 * language is restricted to some functionalities:
 *
 *   xml : tag.(subtag[0]=="toto").tag2.subtag3.@attribute
 */
public class XMLEditor {

    private static final String ATTRIBUTE_NAME_REGEXP = "@[\\w-]*";

    /**
     * Both the name and the digits may be empty, so "" and "[]" also match.
     */
    private static final String ELEMENT_NAME_REGEXP = "[\\w-]*(?:\\[\\d*\\])?";
    /**
     * Group 1 is the name and group 2 is the digits; group 2 is null without brackets and empty
     * for "[]".
     */
    private static final String ELEMENT_NAME_CAPTURE_REGEXP = "([\\w-]*)(?:\\[(\\d*)\\])?";

    /**
     * There is no escape mechanism, so the literal text cannot contain a quote.
     */
    private static final String STRING_REGEXP = "\"[^\"]*\"";
    /**
     * Filter step, such as (name[0]=="toto"), keeps the current elements whose first descendant
     * "name" has text exactly "toto". The index is required.
     */
    private static final String FILTER_REGEXP = "\\([\\w-]*\\[\\d+\\]=="+STRING_REGEXP+"\\)";

    /**
     * A filter may appear only before a dot, never as the last step.
     */
    private static final String XML_PATH_STEP_REGEXP = "(?:"+ELEMENT_NAME_REGEXP+"|"+FILTER_REGEXP+")\\.";
    private static final String XML_PATH_LAST_STEP_REGEXP = ELEMENT_NAME_REGEXP+"|"+ATTRIBUTE_NAME_REGEXP;
    private static final String XML_PATH_REGEXP = "(?:"+XML_PATH_STEP_REGEXP+")*(?:"+XML_PATH_LAST_STEP_REGEXP+")";

    private static final Pattern XML_PATH_PATTERN;

    static {
        XML_PATH_PATTERN = Pattern.compile(XML_PATH_REGEXP);
    }

    private static final String XML_PATH_STEP_CAPTURE_REGEXP = "("+ELEMENT_NAME_REGEXP+"|"+FILTER_REGEXP+")\\.";
    private static final Pattern XML_PATH_STEP_CAPTURE_PATTERN;

    static {
        XML_PATH_STEP_CAPTURE_PATTERN = Pattern.compile(XML_PATH_STEP_CAPTURE_REGEXP);
    }

    private static final Pattern ELEMENT_NAME_CAPTURE_PATTERN;

    static {
        ELEMENT_NAME_CAPTURE_PATTERN = Pattern.compile(ELEMENT_NAME_CAPTURE_REGEXP);
    }

    private static final Pattern FILTER_CAPTURE_PATTERN;

    static {
        // Groups: 1 tag name, 2 index digits, 3 operator, 4 the literal with its quotes.
        FILTER_CAPTURE_PATTERN = Pattern.compile("\\(([\\w-]*)\\[(\\d*)\\](==)("+STRING_REGEXP+")\\)");
    }

    private static String unescapeString(String escapedString) {
        // Drops only the surrounding quotes; nothing inside is unescaped, so "toto" in quotes
        // becomes toto.
        return  escapedString.substring(1, escapedString.length()-1);
    }


    private Document document;

    public XMLEditor(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return this.document;
    }
    
    // intermediate functions
    
    protected void resolvePathStep(List<? extends Element> initialNodeList, String pathStep, List<? super Element> resultNodeList) {
        // getElementsByTagName searches all descendants in document order, not only children, so a
        // step can skip levels; an element reached from two listed ancestors is added once for
        // each.
        for(Element e : initialNodeList) {
            NodeList nList = e.getElementsByTagName(pathStep);
            int nListLength = nList.getLength();
            for (int i = 0; i < nListLength; i++) {
                resultNodeList.add((Element)nList.item(i));
            }
        }
    }

    protected void resolvePathStepWithNumber(List<? extends Element> initialNodeList, String pathStep, int number, List<? super Element> resultNodeList) {
        for(Element e : initialNodeList) {
            NodeList nList = e.getElementsByTagName(pathStep);
            // The index is zero-based and applies separately under each current element; item
            // returns null past the end, so an out-of-range index adds nothing.
            Element indexedElement = (Element)nList.item(number);
            if (indexedElement != null) {
                resultNodeList.add(indexedElement);
            }
        }
    }

    protected void filterPathStep(List<? extends Element> initialNodeList, String pathStep, int number, int filterOperation, String filter, List<? super Element> resultNodeList) {
        for(Element e : initialNodeList) {
            NodeList nList = e.getElementsByTagName(pathStep);
            Element elementFilteringPath = (Element)nList.item(number);
            // Keeps the current element e itself, not its descendant, so the list narrows without
            // moving down. Only code 0 (equality of the whole text) is handled; any other code
            // keeps nothing.
            if (filterOperation == 0 /* == */) {
                if (elementFilteringPath != null && filter.equals(elementFilteringPath.getTextContent())) {
                    resultNodeList.add(e);
                }
            }
        }
    }

    // Operation functions

    protected void setTextContent(List<? extends Element> initialNodeList, String value) {
        for(Element e : initialNodeList) {
            e.setTextContent(value);
        }
    }

    protected void setAttributes(List<? extends Element> initialNodeList, String attributeName, String value) {
        for(Element e : initialNodeList) {
            e.setAttribute(attributeName, value);
        }
    }


    /**
     * Throws IllegalArgumentException when the path does not match the grammar; a valid path that
     * selects nothing changes nothing. Example: on <root><a><b/></a></root>, "a.b.@id" goes root
     * to a to b and sets id on b.
     */
    public void set(String path, String value) {
        Matcher pathMatcher = XML_PATH_PATTERN.matcher(path);

        if (!pathMatcher.matches()) {
            throw new IllegalArgumentException();
        }

        int step_start = 0;

        pathMatcher = XML_PATH_STEP_CAPTURE_PATTERN.matcher(path);

        List<Element> elementList = new ArrayList<Element>();
        List<Element> nextElementList = new ArrayList<Element>();

        elementList.add(document.getDocumentElement());

        // Each search starts where the previous step ended; when no dotted step remains,
        // step_start marks the start of the last step.
        while(pathMatcher.find(step_start)) {
            String pathStep = pathMatcher.group(1);

            if (pathStep != null) {
                if (pathStep.startsWith("(")) {
                    // Filter case
                    Matcher filterMatcher = FILTER_CAPTURE_PATTERN.matcher(pathStep);

                    filterMatcher.matches();

                    filterPathStep(elementList, filterMatcher.group(1), Integer.parseInt(filterMatcher.group(2)), 0 /* == */, unescapeString(filterMatcher.group(4)), nextElementList);
                }
                else {
                    // simple element name case
                    Matcher eltNameMatcher = ELEMENT_NAME_CAPTURE_PATTERN.matcher(pathStep);
                    eltNameMatcher.matches();

                    try {
                        // Integer.parseInt throws NumberFormatException for null (no brackets) and
                        // for "" ("[]"), so both forms select every descendant with that name.
                        String number = eltNameMatcher.group(2);
                        resolvePathStepWithNumber(elementList, eltNameMatcher.group(1), Integer.parseInt(number), nextElementList);
                    }
                    catch(NumberFormatException e) {
                        // no index, the next element name lead to add all element matching this name
                        resolvePathStep(elementList, eltNameMatcher.group(1), nextElementList);
                    }

                }
                // swap elementList and nextElementList
                List<Element> tmp = elementList;
                // The old list is cleared and reused as the next output list, so each step writes
                // into an empty list.
                tmp.clear();
                elementList = nextElementList;
                nextElementList = tmp;
            }

            step_start = pathMatcher.end();
        }

        // last step
        String pathStep = path.substring(step_start);
        
        // An attribute is set on the current elements directly, while a name first moves down one
        // more step.
        if (pathStep.startsWith("@")) {
            // lets retrieve the attribute name
            setAttributes(elementList, pathStep.substring(1), value);
        }
        else {

            // lets retrieve element name
            Matcher eltNameMatcher = ELEMENT_NAME_CAPTURE_PATTERN.matcher(pathStep);
            eltNameMatcher.matches();

            // simple element name case
            try {
                String number = eltNameMatcher.group(2);
                resolvePathStepWithNumber(elementList, eltNameMatcher.group(1), Integer.parseInt(number), nextElementList);
            }
            catch(NumberFormatException e) {
                // no index, the next element name lead to add all element matching this name
                resolvePathStep(elementList, eltNameMatcher.group(1), nextElementList);
            }
            // setTextContent replaces all children of each selected element with the new text.
            setTextContent(nextElementList, value);
        }
    }

}
