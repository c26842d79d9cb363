package de.ralrazo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileContentReplacer
{
   /**
    *
    * Replace every match of a regular expression inside a file and write the result to another file.
    *
    * @param src the source file where to replace the string
    * @param dest the destination file that receives the content with the replacements
    * @param replace the regular expression to be replaced
    * @param replacement the replacement for each match
    * @return true if the expression was found and the destination file was written
    * @throws IOException If the source file cannot be read or the destination file cannot be written.
    */
   public static boolean replaceInFile(String src, String dest, String replace, String replacement) throws IOException
   {
       String content = FileUtils.readFileToString(new File(src), "UTF-8");

       // The pattern must match the whole content; [\S\s]* matches anything including newlines, and
       // the group keeps an alternation whole, so this tests whether the expression occurs anywhere.
       if (!content.matches("[\\S\\s]*(?:" + replace + ")[\\S\\s]*"))
           return false;

       // The replacement follows replaceAll rules, so $ and \ in it are special. dest may equal
       // src, since the content is fully read first.
       content = content.replaceAll(replace, replacement);
       FileUtils.writeStringToFile(new File(dest), content, "UTF-8");
       return true;
   }
}
