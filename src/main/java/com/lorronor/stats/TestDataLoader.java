package com.lorronor.stats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of a workbook. The first row gives the column names, upper-cased, and each
 * later row becomes a Hashtable from column name to cell text.
 */
public final class TestDataLoader
{

  /**
   * Data driven test case objects
   */
  private ArrayList rows;

  /**
   * Obtain the data driven test case objects
   *
   * @return ArrayList of rows
   */
  public final ArrayList getRows()
  {
    return this.rows;
  }

  /**
   * Load the data driven test cases
   *
   * @param fileLocation the location on the disk of the data file
   * @throws IOException when the data file cannot be read
   */
  public final void loadRows(String fileLocation) throws IOException
  {
    // Each call starts a new list, so a list returned by an earlier getRows call keeps its old
    // rows.
    this.rows = new ArrayList();   

    try
    {
      
      // Open the Excel spreadsheet using Apache POI and load each row into a hashtable
      final File file = new File(fileLocation); 
      final FileInputStream fis = new FileInputStream(file);   
      final Workbook workbook = WorkbookFactory.create(fis);  
      final Sheet sheet = workbook.getSheetAt(0);   
      final Iterator<Row> rowIterator = sheet.iterator();   
      boolean isHeader = true;     
      final ArrayList headerColumns = new ArrayList();
      
      while(rowIterator.hasNext()) 
      {  
        final Row row = rowIterator.next();
        final Iterator<Cell> cellIterator = row.cellIterator();
        final Hashtable fields = new Hashtable();
        
        while(cellIterator.hasNext())   
        {  
          final Cell cell = cellIterator.next();
          // Header names are appended in iteration order but looked up by column index, so header
          // cells must be text with no gaps from the first column.
          final int columnIndex = cell.getColumnIndex();

          switch(cell.getCellType())  
          {  
            case STRING:  
              if (isHeader)
              {
                headerColumns.add(cell.getStringCellValue().toUpperCase());
              }
              else
              {
                fields.put((String)headerColumns.get(columnIndex), cell.getStringCellValue());
              }
              break;  
            case NUMERIC:
              // Numbers come back as doubles, so a cell holding 5 is stored as "5.0".
              fields.put((String)headerColumns.get(columnIndex), String.valueOf(cell.getNumericCellValue()));
              break;
            case BOOLEAN:  
              fields.put((String)headerColumns.get(columnIndex), String.valueOf(cell.getBooleanCellValue()));
              break;
            case FORMULA:  
              // The formula text is stored, not its computed value.
              fields.put((String)headerColumns.get(columnIndex), String.valueOf(cell.getCellFormula()));
              break;
            default:  
              // Other types, such as blank cells, are reported and left out of the row.
              System.out.println("Excel file has unsupported data type: " + cell.getCellType().toString());  
          }  
        }
        
        if (isHeader)
        {
          isHeader = false;
        }
        else
        {
          this.rows.add(fields);
        }
      }

      // Close the resources
      workbook.close();
      fis.close();

    } 
    catch (Throwable t)
    {
      // IOException is declared; other checked exceptions pass out unchanged without being declared.
      throw sneakyThrow(t);
    }

  }

  /**
   * Rethrow the original exception without declaring it
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
  
}
