package examples;

import com.selberix.jdbc.PreparserA;

import java.sql.SQLException;

/**
 * Preparses each statement given on the command line and prints the output, the statement type
 * and the parameters (type:value).
 */
public class PreparseExample {
    public static void main(String[] args) {
        for (String sql : args) {
            System.out.println(sql);
            try {
                PreparserA.initResult();
                PreparserA.parse(sql, false);
                System.out.println("  output:     " + PreparserA.getOutput());
                System.out.println("  type:       " + PreparserA.getStatementType());
                System.out.println("  parameters: " + PreparserA.getParameters());
            } catch (SQLException e) {
                System.out.println("  error:      " + e.getMessage());
            }
        }
    }
}
