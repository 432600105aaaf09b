/*
 * Holds an IPv6 address, optionally with a CIDR prefix length, reusing the state fields inherited
 * from Ipv4Holder while rejecting every string as IPv4. The constructor splits off the prefix,
 * sets the ipv6 flag from a count of colons and dots, and turns the prefix into a number.
 * getStringAsLongRepresentation packs the address into two longs for comparison.
 */
package iaik.pki.pathvalidation;

import iaik.pki.utils.StringUtil;

/**
 * holder for IPv6 addresses
 */
class Ipv6Holder extends Ipv4Holder {

  /**
   * default constructor
   */
  Ipv6Holder (){
    super();
  }

  /**
   * Creates a holder for the given IPv6 address, optionally in CIDR notation.
   * 
   * @param ip the address string
   */
  Ipv6Holder(String ip) {
    originalString = ip;
    String[] tmp = splitStringBySeperator(ip);
      if(tmp != null){
        this.ip = tmp[0];
        subnetmask = tmp[1];
      }else{
        this.ip = ip;
      }
      // Validity is judged on the whole input, prefix included, not on the address part alone.
      ipv6 = isValidIpv6Address(ip);
      if(containsCIDRNotation() && subnetmask != null){
        cidrNumber = Integer.parseInt(subnetmask);
        if(cidrNumber<0 || cidrNumber > 128) cidrNumber = -1; 
      }
  }
  
  /**
   * @see iaik.pki.pathvalidation.AbstractIpHolder#isValidIpv4Address(java.lang.String)
   */
  boolean isValidIpv4Address(String ip){
    return false;
  }
  
  /**
   * See RFC 3986, appendix A  
   * 
   * @see iaik.pki.pathvalidation.AbstractIpHolder#isValidIpv6Address(java.lang.String)
   */
  boolean isValidIpv6Address(String ip){
    
    if (ip== null || ip.length() < 15 || ip.length() > 97) return false;    
    
    int dots = StringUtil.attributeCount(ip, ".");
    int colons = StringUtil.attributeCount(ip, ":");    
    int cidr = containsCIDRNotation(ip) ? 1 : 0;
    
    // Only the separator counts are checked, not the digits, so seven colons is accepted whatever
    // else the string holds.
    if(colons == 7) {
      return true;
    } else if(colons == 6 && dots == 3) {
      // IPv4 at the end is allowed
      return true;
    } else if(colons == 14 && cidr==0) {
      return true;
    } else if(colons == 13 && dots == 3) {
      return false;
    }
       
    return false;
  }

  protected long[] getStringAsLongRepresentation(String str){
    // do some checking
    if(str.indexOf(":") == -1 || str.indexOf("/") != -1) return null;
    
    // Each colon group is one 16-bit value; the first half of the groups fill ret[0] and the rest
    // fill ret[1], so "1:2:3:4:5:6:7:8" gives 0x0001000200030004 and 0x0005000600070008.
    long ret[] = new long[2];
    String[] splittedString = StringUtil.splitStringByAttribute(str, ":");
    for(int i=0;i<splittedString.length;i++){
      int idx = (i<splittedString.length/2?0:1);
      ret[idx] = (ret[idx]<<16)|(Long.parseLong(splittedString[i], 16) & 0xFFFF);
    }
    return ret;
  }

}
