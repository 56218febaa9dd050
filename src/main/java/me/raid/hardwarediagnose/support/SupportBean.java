/*
 * Holds one support record as six mutable properties, an int index and five strings, each stored
 * by its setter exactly as given, with no checks.
 */
package me.raid.hardwarediagnose.support;

public class SupportBean {

    /**
     * Starts at 0 until setIndex is called; the five string fields start as null.
     */
    private int index;
    private String problem;
    private String spec;
    private String suspicion;
    private String inspection;
    private String conclusion;


    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public String getProblem() {
        return problem;
    }
    public void setProblem(String problem) {
        this.problem = problem;
    }
    public String getSpec() {
        return spec;
    }
    public void setSpec(String spec) {
        this.spec = spec;
    }
    public String getSuspicion() {
        return suspicion;
    }
    public void setSuspicion(String suspicion) {
        this.suspicion = suspicion;
    }
    public String getInspection() {
        return inspection;
    }
    public void setInspection(String inspection) {
        this.inspection = inspection;
    }
    public String getConclusion() {
        return conclusion;
    }
    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    @Override
    public String toString() {
        // String values are wrapped in single quotes and index is not, so an unset bean prints
        // index=0 and problem='null'; quotes inside values are not escaped.
        return "SupportBean{" +
                "index=" + index +
                ", problem='" + problem + '\'' +
                ", spec='" + spec + '\'' +
                ", suspicion='" + suspicion + '\'' +
                ", inspection='" + inspection + '\'' +
                ", conclusion='" + conclusion + '\'' +
                '}';
    }


}
