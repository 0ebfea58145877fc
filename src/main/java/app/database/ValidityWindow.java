/*
 * Carries a start date, an end date and a digest, set only in the constructor. The Dates and the
 * array are kept and returned by reference, so callers sharing them see each other's changes.
 */
package app.database;

import java.util.Date;

public class ValidityWindow
{
    private Date startDate;
    private Date endDate;
    private byte[] digest;






    public ValidityWindow( Date startDate, Date endDate, byte[] digest )
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.digest = digest;
    }








    public Date getEndDate()
    {
        return endDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public byte[] getDigest()
    {
        return digest;
    }
}
