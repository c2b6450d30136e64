package tests;

public class Scratch {

  public static void main(String[] args) {
    String s = "ALEX&SASF";
    // replaceAll takes a regex, but "&" is literal here, giving "ALEX&amp;SASF".
    System.out.println( s.replaceAll("&","&amp;") );
  }

}
