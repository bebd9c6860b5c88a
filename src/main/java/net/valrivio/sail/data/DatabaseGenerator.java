/*
 * Command-line helper that reads the source file of each listed model class and prints Java source
 * for a matching database helper class. That output holds the column name constants, ALL_COLUMNS,
 * a CREATE TABLE statement, a getContentValues method and a cursor reader. Columns come from
 * simple field lines in the order they appear, and that order becomes the cursor positions in the
 * printed reader. Lines starting with //ADD supply extra CREATE TABLE clauses.
 */
package net.valrivio.sail.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class DatabaseGenerator {
	
	
	public static void main(String[] args){
		
		// Each name here is used both to build the input file path and as the class name in the
		// printed code.
		String[] array = {"MessageThread"};
		
		File f;
		for(String str: array){
			f = new File("D:\\workspace_www\\whispering_sailing\\src\\net\\sjang\\sail\\data\\"+str+".java");
			if(f.exists() && f.canRead()){
				try {
					BufferedReader reader = new BufferedReader(new FileReader(f));
					StringBuilder sb = new StringBuilder();
					sb.append("public static class "+str+"DB implements BaseColumns {\n");
					
					// The table name is the class name in lower case, for example "messagethread".
					sb.append("public static final String TABLE_NAME = \""+str.toLowerCase(Locale.US)+"\";\n");
					
					ArrayList<Variable> varList= new ArrayList<Variable>();
					ArrayList<String> addList= new ArrayList<String>();
					String temp;
					String[] a;
					Variable var;
					while((temp = reader.readLine()) != null){
						temp = temp.trim();
						if(temp.length() <= 0) continue;
						
						// The text after "//ADD" is kept exactly as written and later appended to
						// the CREATE TABLE statement.
						if(temp.startsWith("//ADD")){
							addList.add(temp.substring(5));
							continue;
						}
						
						// A line becomes a column only if it contains "public" and one of
						// "String", "int", "long" or "boolean", and is neither static nor a
						// block opening.
						if(temp.contains("static")) continue;
						if(temp.endsWith("{")) continue;
						
						if(!temp.contains("public")) continue;
						if(!(temp.contains("String") || temp.contains("int") ||
							temp.contains("long") || temp.contains("boolean"))
							) continue;
							
						
						// Expects the form "public type name;"; for "public long to_id;" the split
						// gives type "long" and name "to_id;", and the semicolon is stripped
						// below.
						a = temp.split(" ");
						if(a.length < 3) continue;
						
						String type= a[1];
						String name= a[2];
						
						
						var = new Variable();
						// int maps to INTEGER, long to LONG, boolean to BOOLEAN, and any other
						// type falls through to STRING.
						if("int".equals(type)) var.type = INTEGER;
						else if("long".equals(type)) var.type = LONG;
						else if("boolean".equals(type)) var.type = BOOLEAN;
						else var.type = STRING;
						
						if(name.indexOf(';') < 0){
							var.name = name;
						}else{
							var.name = name.substring(0, name.indexOf(';'));
						}
						
						varList.add(var);
						
					}
					
					reader.close();
					
					
					sb.append("// Columns\n");
					for(Variable o: varList){
						sb.append("public static final String "+ o.name.toUpperCase(Locale.US)+" = \""+o.name+"\";\n");
					}
					sb.append('\n');
					
					sb.append("// ALL_COLUMNS\n");
					sb.append("public static final String[] ALL_COLUMNS  = {\n");
					
					int size = varList.size();
					Variable o;
					for(int i=0; i< size; i++){
						o = varList.get(i);
						sb.append(o.name.toUpperCase(Locale.US));
						if(i != size-1)
							sb.append(", \n");
					}
					// _ID is appended after the parsed columns, so its position is one past the
					// last field.
					sb.append(", _ID};\n\n");
					
					sb.append("// CREATE\n");
					sb.append("public static final String CREATE_QUERY = \"CREATE TABLE \" +" +
							" TABLE_NAME + \" ( _id INTEGER PRIMARY KEY AUTOINCREMENT");
					
					for(Variable o2: varList){
						sb.append(", \"\n");
						sb.append("+ "+o2.name.toUpperCase(Locale.US) + " + \" ");
						
						// int, long and boolean columns are all declared as INTEGER in SQL, and
						// everything else takes the STRING path.
						if(o2.type == INTEGER
								|| o2.type == LONG
								|| o2.type == BOOLEAN){
							sb.append("INTEGER");
						}else {
							sb.append("STRING");
						}
					}
			
					// With no //ADD lines, the first parsed field becomes the unique key; if no
					// field lines were found, varList.get(0) throws and main stops with that
					// exception.
					if(addList.size() == 0){
						sb.append(", UNIQUE(\"+" +  varList.get(0).name.toUpperCase(Locale.US)+ "+\")");
					}else{
						for(String s: addList){
							sb.append(s);
						}
					}
					
					sb.append(");\";\n");
					
					sb.append("// getContentValues\n");
					sb.append("public static ContentValues getContentValues("+str+" o){\n");
										sb.append("ContentValues r = new ContentValues(" + Integer.toString(varList.size())+");\n");
					for(Variable var2: varList){
						sb.append("r.put("+var2.name.toUpperCase(Locale.US) +", o."+var2.name +");\n");
					}
					sb.append("return r;\n}\n\n");
					
					sb.append("// get"+str+"\n");
					sb.append("public static "+str+" get"+str+"(Cursor c){\n");
					sb.append(str+" o = new "+str+"();");
					
					size = varList.size();
					// The loop index becomes the cursor position in the printed reader, so field
					// order here must match ALL_COLUMNS.
					for(int i=0; i<size; i++){
						var = varList.get(i);
						sb.append("if(!c.isNull(");
						sb.append(i);
						sb.append(")) o.");
						sb.append(var.name);
						sb.append(" = c.get");
				
						// Booleans are read back as getInt(i) == 1, which mirrors how booleans are
						// stored as 1 or 0.
						if(var.type == BOOLEAN){
							sb.append("Int(");
							sb.append(i);
							sb.append(") == 1;\n");
						}else{
							
							if(var.type == INTEGER){
								sb.append("Int(");
							}else if(var.type == LONG){
								sb.append("Long(");
							}else{
								sb.append("String(");
							}
							sb.append(i);
							sb.append(");\n");
						}
						
					}
					
					sb.append("return o;\n}\n\n");
					
					sb.append("}\n\n");
					
					// The result is only printed to standard output and is not written to any
					// file.
					System.out.println(sb.toString());
					
					
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
							
			}
				
		}
		
	}
	
	/**
	 * Type codes that Variable.type takes and that select the SQL type and cursor getter in the
	 * printed code.
	 */
	public static final int STRING = 0;
	public static final int INTEGER = 1;
	public static final int LONG = 2;
	public static final int BOOLEAN = 3;
	
	public static class Variable{
		String name;
		int type;
	}
}
