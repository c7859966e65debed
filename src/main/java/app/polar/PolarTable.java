/*
 * Holds a boat polar as one table of boat speed by integer wind angle for each true wind speed.
 * The polar is read from delimited text or XML files, written back as CSV or XML, and queried by
 * linear interpolation. speedAt first builds a table for the wind speed from the two neighbouring
 * wind tables with interpolateTable, then interpolates within it over angle with interpolateAt,
 * leaving the table it used in selectedTable. computeBestAngles runs speedAt over angles 1 to 180
 * for each stored wind to fill bestAngles, which getUpwindAngle and getDownwindAngle read. Loading
 * replaces speedTables but does not touch bestAngles, so best angles change only when
 * computeBestAngles runs.
 */
package app.polar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.track.RouteManager;

import geo2.Angle;
import geo2.Measurement;
import geo2.StringTokens;

import org.w3c.dom.Element;

public class PolarTable {

  /**
   * Maps a true wind speed, compared as an exact Double key, to its table of boat speeds by angle,
   * so 10.0 and 10.05 make two separate tables.
   */
  public class SpeedTableMap extends Hashtable<Double,SpeedByAngle> {

  }


  /**
   * Boat speed by integer wind angle in degrees for one wind speed; after loadDelimited mirrors a
   * table, its keys run from 0 up to 360.
   */
  public static class SpeedByAngle extends Hashtable<Integer,Double> {
    public SpeedByAngle() {
      super();
    }
  }

  /**
   * Keyed by the integer from nearestSpeed, so computeBestAngles and the getters agree on keys;
   * two wind tables whose speeds truncate to the same integer share one entry, and the later one
   * in ascending order wins.
   */
  public class BestAngleMap extends Hashtable<Integer,BestAngle> {

  }

public Angle accumulator = new Angle(0.0);

/**
 * Shared parser state: loadFile fills it from an XML file, and save rebuilds its document before
 * writing.
 */
public PolarXmlHandler xml = new PolarXmlHandler();


  public SpeedTableMap speedTables = new SpeedTableMap();
  public BestAngleMap bestAngles = new BestAngleMap();

  /**
   * Table last used by speedAt, addPoint or a route's sample; every use overwrites it.
   */
  public SpeedByAngle selectedTable;



  /**
   * upwindAngle lies between 1 and 89 and downwindAngle between 90 and 180; either one stays 0
   * when no angle on its side gives a vmg past zero.
   */
  public static class BestAngle {
    public int upwindAngle;
    public int downwindAngle;
  }


  public PolarTable() {

    BestAngleMap bestAngles = new BestAngleMap();

  }

  /**
   * Goes through the stored wind speeds in ascending order. For each one it samples speedAt at
   * every whole angle from 1 to 180 and projects the result onto the wind direction as vmg = speed
   * × cos(angle); for example, 6 knots at 45 degrees gives 4.24 and beats 5 knots at 40 degrees
   * (3.83). Entries in bestAngles are added or overwritten, never removed, and selectedTable ends
   * on the last table sampled.
   */
  public void computeBestAngles() {

    double high = 0;

    for (double speed : new TreeSet<Double>(speedTables.keySet())) {

      int downWindAngle = 0;
      int upWindAngle = 0;

      double upWindSpeed = 0;
      double downWindSpeed = 0;

      for (int angle = 1; angle <= 180; angle++) {

        double spd = speedAt(speed, angle);

        if (spd > high) high = spd;

        double vmg = spd * Math.cos(Math.toRadians(angle));

        if (angle < 90) {

          // wind angle < 90: keep the largest positive vmg

          if (vmg > downWindSpeed) {
            downWindSpeed = vmg;
            downWindAngle = angle;
          }
        }
        else {

          // wind angle >= 90: keep the most negative vmg

          if (vmg < upWindSpeed) {
            upWindSpeed = vmg;
            upWindAngle = angle;
          }
        }
      }

      // store the best upWind / downWind angle for a given boat speed


      BestAngle bestAngle = new BestAngle();

      // The angle below 90 degrees makes the most way toward the wind: the upwind (tacking)
      // angle; the one from 90 on the most way away from it: the downwind (jibing) angle.
      bestAngle.upwindAngle = downWindAngle;
      bestAngle.downwindAngle = upWindAngle;

      // The key is the table's own speed truncated to an integer, which is what nearestSpeed
      // returns for an exact match.
      bestAngles.put(nearestSpeed(speed), bestAngle);
    }


  }

  // find speed table with closest speed to some other speed

  public int nearestSpeed(double value) {

    // Returns the stored wind speed nearest to value, truncated to an int. Ties go to the lower
    // speed because the scan is ascending and the comparison is strict. With tables at 6, 10 and
    // 14.5, value 12 gives 10 and 12.5 gives 14. With no tables, or none within 1000, it returns
    // 0.
    double max = 1000;
    double table = 0;

    for (double speed : new TreeSet<Double>(speedTables.keySet())) {

      double delta = value - speed;

      if (Math.abs(delta) < max) {
        max = Math.abs(delta);
        table = speed;
      }
    }
    return (int) table;
  }

  /**
   * Returns the stored speed for the angle, or else a straight-line value between the nearest
   * stored angles below and above it. Example: with 40 → 5.0 and 60 → 7.0, angle 50 gives slope
   * 0.1 and intercept (7×40 − 5×60)/(40 − 60) = 1, so the result is 6.0. Below the smallest angle,
   * the first key is both ends, so d is 0 and the first speed comes back flat. Above the largest
   * angle, or for an empty table, the result is 0.
   */
  public final double interpolateAt(SpeedByAngle table, int angle) {

    Double value = table.get(angle);

    if (value == null ){

      TreeSet<Integer> angles = new TreeSet<Integer>(table.keySet());

      if (!angles.isEmpty()) {

        int before = angles.first();

        for (int after : angles) {

          if (after > angle) {

            if (angle == 55) {
              angle = angle;
            }

            double speedBefore = table.get(before);
            double speedAfter = table.get(after);

            double k = 0;
            double d = after - before;
            double l = speedBefore;

            if (d != 0) {
              k = (speedAfter - speedBefore) / d;
              // l is the intercept of the line through (before, speedBefore) and (after, speedAfter).
              l = (speedAfter*before - speedBefore*after) / (before - after);
            }

            double delta = angle;

            value = k * delta + l;

            break;
          }
          before = after;
        }
      }
    }

    return value != null ? value : 0;
  }

  /**
   * An exact wind key returns the live stored table, so edits to the result change the polar.
   * Otherwise it pairs the first stored wind above wind with the one before it and builds a new
   * table that is not stored, over the lower table's angles. Above the largest wind it returns the
   * largest table, and with no tables it returns an empty new table.
   */
  public final SpeedByAngle interpolateTable(double wind) {

    SpeedByAngle table = speedTables.get(wind);

    if (table == null) {

      // interpolate new table

      table = new SpeedByAngle();

      TreeSet<Double> windValues = new TreeSet<Double>(speedTables.keySet());

        if (!(windValues.isEmpty())) {

          double windLower = windValues.first();

          for (double wv : windValues) {

            if (wv > wind) {

              double windUpper = wv;

              boolean flag;

              // This holds when wind lies below the smallest stored wind, since windLower then
              // still holds the first key, and that table is returned unchanged.
              flag = Measurement.roundTo(windUpper, 1) == Measurement.roundTo(windLower, 1) ;

              if (flag) {

                /*
                 *  the next higher wind to be interpolated == the exist lower wind table
                 */

                return speedTables.get(windLower);
              }
              else {

                /*
                 *  interpolate each angle between lower and upper wind tables
                 */

                SpeedByAngle tableLower = speedTables.get(windLower);
                SpeedByAngle tableUpper = speedTables.get(windUpper);

                // Only angles present in the lower table appear in the result; for each angle,
                // both sides go through interpolateAt, which gives 0 past that side's largest
                // angle.
                Set<Integer> angles = tableLower.keySet();

                for (int angle : angles) {

                  Double speedLower = interpolateAt(tableLower, angle);
                  Double speedUpper = interpolateAt(tableUpper, angle);

                  Double speed = null;

                  if (speedLower != null) {

                    speed = speedLower;

                    if (speedUpper != null) {

                      speedLower = speed;

                      double k = 0;
                      double d = windUpper - windLower;

                      double l = speedLower;

                      if (d != 0) {
                        // Example: 6.0 knots at a wind of 10 and 7.0 at a wind of 14 give k = 0.25
                        // and l = (7×10 − 6×14)/(10 − 14) = 3.5, so wind 12 yields 0.25×12 + 3.5 =
                        // 6.5.
                        k = (speedUpper - speedLower) / d;
                        l = (speedUpper*windLower - speedLower*windUpper) / (windLower - windUpper);
                      }

                      double delta = wind;

                      speed = k * delta + l;
                    }

                    table.put(angle, speed);
                  }
                }
                return table;
              }
            }
            windLower = wv;
          }

          // no higher wind table: use the highest one
          table = speedTables.get(windValues.last());
        }
    }

    return table;
  }

  /**
   * Chooses a parser by file name. A .csv file goes to loadDelimited with the delimiter detected,
   * a .pol file whose first line mentions TWA is read as tab-separated, and anything else is
   * parsed as XML through xml. The XML path empties speedTables first, so a missing or unparsable
   * file leaves the polar empty; parse errors are printed, not thrown.
   */
  public void loadFile(String fileName) throws IOException {

    if (fileName.endsWith(".csv")) {
      loadDelimited(fileName, "?");
    }
    else {

      /*
       * check file type
       */

      boolean pol = false;

      if (fileName.endsWith(".pol")) {
        // The first line is only peeked at; the reader is closed, and loadDelimited opens the file
        // again from the start.
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        String line = readLineNormalized(reader);
        reader.close();
        if (line.contains("TWA")) {
          pol = true;
        }
      }

      if (pol) {
        loadDelimited(fileName, "\t");
      }
      else {

        speedTables = new SpeedTableMap();
        if (new File(fileName).exists()) {

          try {
            xml.load(fileName);
          } catch (Exception e) {
            e.printStackTrace();
          }

          try {
            int i = 1;
          } catch (Exception e) {
            return;
          }

          String[] angles = null;
          String[] windspeeds = null;
          String[] wind = null;

          try {

            // windspeed lists the wind speeds; angle has one entry per wind element; wind holds
            // one ';'-separated row per angle, whose space-separated values line up with the wind
            // speeds.
            windspeeds = xml.lookupValue("windspeed").split(" ");
            angles = xml.lookupValue("angle").split(" ");
            wind = xml.lookupValue("wind").split(";");

          }
          catch (Exception e) {
            e.printStackTrace();
          }

          if (angles != null) {
            for (int a = 0; a < angles.length; a++) {
              String[] values = wind[a].split(" ");

              for (int v = 0; v < values.length; v++) {

                // Column v of row a is the boat speed for windspeeds[v] at angles[a]; a cell that
                // does not parse as a double is stored as 0.
                int windspeed = Integer.valueOf(windspeeds[v]);
                int angle = Integer.valueOf(angles[a]);

                String txt = v >= 0 && v < values.length ? values[v] : "";
                double value = 0;
                try {
                  value = Double.parseDouble(txt);
                }
                catch (Exception e) {
                }

                addPoint(windspeed, angle, value);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Replaces speedTables and reads one of three layouts chosen from the header, returning the
   * number of data lines read. With TWS, TWA and TS columns, each line is one point. With a first
   * header cell such as TWS/TWA, each line is a wind speed and the header cells from the second on
   * are angles. With TWA or TWA/TWS the layout is transposed. A header matching none of these adds
   * nothing and returns 0.
   */
  public int loadDelimited(String fileName, String delimiter) throws IOException {
    int count = 0;

    // Tried in this order, so ';' wins over ',' when both appear in the header.
    final String[] delimiters = {";", ":", "\t", ","};

    BufferedReader in = new BufferedReader(new FileReader(fileName));
    speedTables = new SpeedTableMap();

    String line = readLineNormalized(in);

    if (delimiter.equals("?")) {

      // find delimiter
      for (String d : delimiters) {
        if (line.contains(d)) {
          delimiter = d;
          break;
        }
      }
    }

    StringTokens header = new StringTokens(line, delimiter);

    int windSpeedIndex = header.indexOf("TWS");
    int angleIndex = header.indexOf("TWA");
    int speedIndex = header.indexOf("TS");

    if (windSpeedIndex != -1 && angleIndex != -1 && speedIndex != -1) {

      // csv style polar

      while (line != null) {
        line = readLineNormalized(in);
        if (line != null) {
          count++;

          StringTokens values = new StringTokens(line, delimiter);

          double windSpeed  = values.getDouble(windSpeedIndex);
          int angle = values.getInt(angleIndex);
          double boatSpeed = values.getDouble(speedIndex);

          addPoint(windSpeed, angle, boatSpeed);
        }
      }

    } else if (header.getString(0).matches("TWS.TWA")) {

      // polarsheets style csv

      count = 0;
      while (line != null) {
        line = readLineNormalized(in);
        if (line != null) {
          String[] values = line.split(delimiter);

          count++;
          int v = 0;

          String txt = v >= 0 && v < values.length ? values[v] : "";
          double windSpeed = 0;
          try {
            windSpeed = Double.parseDouble(txt);
          }
          catch (Exception e) {
          }

          // Empty or unparsable cells are added as speed 0 rather than skipped.
          for (int c = 1; c < values.length; c++) {

            int angle = header.getInt(c);

            txt = c >= 0 && c < values.length ? values[c] : "";
            double boatSpeed = 0;
            try {
              boatSpeed = Double.parseDouble(txt);
            }
            catch (Exception e) {
            }

            addPoint(windSpeed, angle, boatSpeed);
          }
        }
      }

    } else if (header.getString(0).matches("TWA.TWS") || header.getString(0).matches("TWA")) {

      // polarsheets style csv (transpose)

      line = readLineNormalized(in);

      count = 0;
      while (line != null) {

        String[] values = line.split(delimiter);

        count++;

        int v = 0;

        String txt = v >= 0 && v < values.length ? values[v] : "";
        int angle = 0;
        try {
          angle = (int) Double.parseDouble(txt);
        } catch (Exception e) {
        }

        // Every header column produces a point, so a line shorter than the header adds 0 for each
        // missing cell.
        for (int c = 1; c < header.size(); c++) {
          double windSpeed = header.getDouble(c);

          v = c;
          txt = v >= 0 && v < values.length ? values[v] : "";
          double boatSpeed = 0;
          try {
            boatSpeed = Double.parseDouble(txt);
          }
          catch (Exception e) {
          }

          addPoint(windSpeed, angle, boatSpeed);
        }
          line = readLineNormalized(in);
      }
    }

    // fix empty zero-angle

    TreeSet<Double> speeds = new TreeSet<Double>(speedTables.keySet());

    for (double wind : speeds) {

      SpeedByAngle table = speedTables.get(wind);

      TreeSet<Integer> angles = new TreeSet<Integer>(table.keySet());

      // addPoint never leaves a table empty, so first() and last() always find a key. A table
      // without angle 0 gets speed 0 there, so angles below its first stored one interpolate up
      // from zero instead of staying flat.
      if (angles.first() > 0 ) {

        addPoint(wind, 0, 0.0);

        // re-fetch angles
        table = speedTables.get(wind);
        angles = new TreeSet<Integer>(table.keySet());
      }

      // mirror angles up to 180 onto the other side

      if (angles.last() <= 180) {
        // Each angle a gets 360 − a with the same speed, so 45 adds 315, 0 adds 360 and 180
        // rewrites itself. Because the loop runs over a copied set, the keys added do not disturb
        // it.
        for (int angle : angles) {

          Double measure = table.get(angle);

          if (measure != null) {
           addPoint(wind, 360 - angle, measure);
          }
        }
      }
    }

    in.close();

    return count;
  }


  /**
   * Returns the next line with decimal commas turned into dots when the line holds no dot and
   * contains another delimiter, so "12,5;8" becomes "12.5;8". Returns null at end of input and ""
   * if reading fails.
   */
  public final String readLineNormalized(BufferedReader in) {
    String line = "";

    try {
      line = in.readLine();

      if (line != null) {
        if (!(line.isEmpty())) {
          if (line.contains(",") && !(line.contains("."))
              && (line.contains(";") || line.contains(":") || line.contains("\t"))) {
            line = line.replace(",", ".");
          }
        }
      }
    }
    catch (IOException ex){

    }
    return line;
  }

  /**
   * A .csv name is written as text; any other name is written as XML in the layout that loadFile
   * and PolarXmlHandler read back. Rows are the lowest wind table's angles and columns are all
   * wind speeds. With no tables, the CSV is empty and the XML holds only the header and an empty
   * speeds element.
   */
  public void save(String fn) throws IOException {

    if (fn.endsWith(".csv")) {

      BufferedWriter out = new BufferedWriter(new FileWriter(fn));

      TreeSet<Double> speeds = new TreeSet<Double>(speedTables.keySet());

      if (speeds.size() != 0) {

        TreeSet<Integer> angles = new TreeSet<Integer>(speedTables.get(speeds.first()).keySet());

        String line = "TWA/TWS;";

        for (double speed : speeds) {
          // Wind speeds are truncated, so 12.5 is written as 12, and two speeds that truncate
          // alike give duplicate columns.
          line += "" + (int) speed + ";";
        }
        out.write(line + "\n");

        // Cell values come from the table returned by RouteManager.getRouteWindTable(), not from this
        // instance.
        PolarTable table = RouteManager.getRouteWindTable();

        for (int angle : angles) {

          line = "" + angle + ";";

          for (double speed : speeds) {

            double value = table.speedAt(speed, angle);

            // Locale.US keeps a dot as the decimal mark whatever the device locale, matching
            // Double.parseDouble when the file is read back.
            line += String.format(java.util.Locale.US,"%3.2f;", value);
          }
          out.write(line + "\n");
        }
      }

      out.close();
    }
    else {

      try {

        xml.path = xml.path;
        xml.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        // create header

        Element root = xml.document.createElement("polar");
        xml.document.appendChild(root);
        Element header = xml.createChild(root, "header");

        header.setAttribute("version", "1.0");
        header.setAttribute("name", "Boatname");

        Element speeds = xml.document.createElement("speeds");
        root.appendChild(speeds);

        TreeSet<Double> ss = new TreeSet<Double>(speedTables.keySet());

        if (ss.size() > 0) {

          TreeSet<Integer> angles = new TreeSet<Integer>(speedTables.get(ss.first()).keySet());

          Element wind = null;

          String speedValues = "";

          for (double value : ss) {

            speedValues += "" + ((int) value) + " ";

          }

          speeds.setAttribute("sail", "Standard");
          // Placed on header, where PolarXmlHandler.startElement picks up windspeed; loadFile
          // parses each entry with Integer.valueOf, which these integer values allow.
          header.setAttribute("windspeed", speedValues.trim());

          PolarTable table = RouteManager.getRouteWindTable();

          for (int angle : angles) {

            wind = xml.document.createElement("wind");

            speeds.appendChild(wind);

            wind.setAttribute("angle", Integer.toString(angle));

            speedValues = "";

            for (double speed : ss) {

              double value = table.speedAt(speed, angle);
              speedValues += String.format(java.util.Locale.US,"%3.2f ", value);
            }

            // There is one wind element per angle, and its text lists the speeds in the same order
            // as the header's windspeed list, as loadFile expects.
            wind.setTextContent(speedValues.trim());
          }

        }

        TransformerFactory.newInstance().newTransformer()
            .transform(new DOMSource(xml.document), new StreamResult(new File(fn)));
      }
      catch (Exception e) {
        // Write failures are passed to the caller as an IOException.
        throw new IOException(e);
      }
    }
  }

  /**
   * For a wind between stored speeds, selectedTable ends up holding a fresh interpolated table
   * rather than one held in speedTables.
   */
  public double speedAt(double wind, int angle) {

    selectedTable = interpolateTable(wind);

    return interpolateAt(selectedTable, angle);
  }

  /**
   * Creates the wind's table on first use, matching wind as an exact Double key; a repeated angle
   * overwrites its speed.
   */
  public void addPoint(double wind, int angle, double boatSpeed) {
    selectedTable = speedTables.get(wind);

    if (selectedTable == null) {
      selectedTable = new SpeedByAngle();
    }

    selectedTable.put(angle, boatSpeed);
    speedTables.put(wind, selectedTable);
  }

  /** Best upwind angle for the wind speed of the nearest table; -1 without computed angles. */
  public float getUpwindAngle(float windSpeed) {
    BestAngle best = bestAngles.get(nearestSpeed(windSpeed));
    return best == null ? -1 : best.upwindAngle;
  }

  /** Best downwind angle for the wind speed of the nearest table; -1 without computed angles. */
  public float getDownwindAngle(float windSpeed) {
    BestAngle best = bestAngles.get(nearestSpeed(windSpeed));
    return best == null ? -1 : best.downwindAngle;
  }

  /**
   * A plain cruising polar for when no polar file can be read: wind speeds 4 to 24 knots, no
   * speed closer than 30 degrees to the wind, the most on a beam reach, capped at 7.5 knots.
   */
  public void generateDefaultTable() {
    speedTables = new SpeedTableMap();
    for (int wind = 4; wind <= 24; wind += 4) {
      double top = Math.min(0.75 * wind, 7.5);
      for (int angle = 0; angle <= 180; angle += 15) {
        // factor is 0 below 30 degrees, follows sin(angle) up to 1 at 90, stays at 1 through 120
        // and then falls linearly. With wind 8 (top 6), 60 degrees gives 6 × 0.866 = 5.2, 150
        // gives 6 × 0.875 = 5.25 and 180 gives 6 × 0.75 = 4.5; from wind 12 on, top is capped at
        // 7.5.
        double factor = angle < 30 ? 0 : Math.sin(Math.toRadians(Math.min(angle, 90)))
            * (angle <= 120 ? 1.0 : 1.0 - (angle - 120) / 240.0);
        addPoint(wind, angle, top * factor);
      }
    }
    computeBestAngles();
  }
}
