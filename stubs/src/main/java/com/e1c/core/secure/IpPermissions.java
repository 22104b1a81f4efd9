// Replacement for the maker's general library (com.e1c.core.secure), which no registry serves:
// permissions per client IP rule (address, "10.0.*", CIDR), written from its uses in this project.
package com.e1c.core.secure;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.secure.IIpPermissions;
import com.e1c.base.secure.IPermission;
import com.e1c.core.collection.ReadSet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class IpPermissions implements IIpPermissions
{
    protected final List<Rule> rules = new CopyOnWriteArrayList<>();

    @Override
    public void addPermissions(ILineList<String> ips, IReadSet<? extends IPermission> permissions)
    {
        Set<IPermission> perms = new HashSet<>();
        permissions.forEach(perms::add);
        for (String ip : ips)
        {
            if (!ip.trim().isEmpty())
                rules.add(new Rule(ip.trim(), perms));
        }
    }

    @Override
    public IReadSet<IPermission> getPermissions(String ip)
    {
        Set<IPermission> result = new HashSet<>();
        InetAddress addr = parse(ip);
        for (Rule rule : rules)
        {
            if (rule.matches(ip, addr))
                result.addAll(rule.permissions);
        }
        return ReadSet.of(result);
    }

    protected static InetAddress parse(String ip)
    {
        try
        {
            return InetAddress.getByName(ip.replace("[", "").replace("]", ""));
        }
        catch (UnknownHostException ex)
        {
            return null;
        }
    }

    protected static class Rule
    {
        protected final Set<IPermission> permissions;
        protected final Pattern glob;
        protected final byte[] network;
        protected final int prefixBits;
        protected final InetAddress[] hosts;

        protected Rule(String pattern, Set<IPermission> permissions)
        {
            this.permissions = permissions;
            int slash = pattern.indexOf('/');
            glob = pattern.contains("*") ? Pattern.compile(pattern.replace(".", "\\.").replace("*", ".*")) : null;
            InetAddress net = glob == null && slash > 0 ? parse(pattern.substring(0, slash)) : null;
            network = net == null ? null : net.getAddress();
            prefixBits = network == null ? 0 : Integer.parseInt(pattern.substring(slash + 1).trim());
            InetAddress[] all = null;
            try
            {
                if (glob == null && slash < 0)
                    all = InetAddress.getAllByName(pattern);
            }
            catch (UnknownHostException ignore)
            {
            }
            hosts = all != null ? all : new InetAddress[0];
        }

        protected boolean matches(String ip, InetAddress addr)
        {
            if (glob != null)
                return glob.matcher(ip).matches();
            if (addr == null)
                return false;
            if (network != null)
            {
                byte[] a = addr.getAddress();
                if (a.length != network.length)
                    return false;
                for (int bit = 0; bit < prefixBits; bit++)
                {
                    int mask = 0x80 >> (bit % 8);
                    if ((a[bit / 8] & mask) != (network[bit / 8] & mask))
                        return false;
                }
                return true;
            }
            for (InetAddress h : hosts)
            {
                if (h.equals(addr))
                    return true;
            }
            return false;
        }
    }
}
